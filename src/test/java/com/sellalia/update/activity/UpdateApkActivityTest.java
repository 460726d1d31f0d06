package com.sellalia.update.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInServer;
import com.sellalia.common.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The update the start offers (the quote login names the stand-in's newer version): the APK is
 * downloaded from the stand-in, saved under its URL's name, and the install button appears.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkActivityTest {

    /** the package's size in stubs/server/standin-data.txt [update] */
    private static final int SIZE = 300000;

    @Test
    public void theStartOffersTheUpdateAndDownloadsIt() throws Exception {
        // The servers run until the finally block stops them.
        StandInServer server = AppStart.servers();
        try {
            AppStart.launch();
            // The intent the start offered, read after launch.
            Intent intent = AppStart.offered;
            assertEquals(UpdateApkActivity.class.getName(), intent.getComponent().getClassName());
            UpdateApkActivity activity = Robolectric.buildActivity(UpdateApkActivity.class, intent).setup().get();

            final TextView update = activity.findViewById(R.id.tv_update);
            // The install button shows only once the download is done.
            AppStart.idleUntil(() -> update.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.tv_cancel).getVisibility());
            assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
            // Saved under the name taken from the package's URL.
            final File apk = new File(Environment.getExternalStorageDirectory(), "ZTQQB.apk");
            // Waits until all SIZE bytes are on disk, not just until the button shows.
            AppStart.idleUntil(() -> apk.length() == SIZE);
        } finally {
            AppStart.stop(server);
        }
    }
}
