// Stand-in for LitePal's org.litepal.LitePalApplication (LitePal is not served by Maven Central):
// hands the app's context to the database layer.
package org.litepal;

import android.content.Context;

public class LitePalApplication {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Null until initialize runs; LitePal's getContext throws when no context has been set.
     */
    public static Context getContext() {
        return sContext;
    }
}
