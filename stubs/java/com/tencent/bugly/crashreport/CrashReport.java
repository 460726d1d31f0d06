// Stand-in for Tencent Bugly's com.tencent.bugly.crashreport.CrashReport (crash reporting
// service). It keeps the app id it is started with and sends nothing anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static String sAppId;
    private static boolean sDebug;

    /**
     * Only stores the arguments and ignores the context; Bugly's initCrashReport also sets up its
     * crash capture and upload.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sAppId = appId;
        sDebug = isDebug;
    }
}
