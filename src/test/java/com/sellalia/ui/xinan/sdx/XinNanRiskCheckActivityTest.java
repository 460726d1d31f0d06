package com.sellalia.ui.xinan.sdx;

import android.app.Application;
import android.os.Message;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.AppStart;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.RiskTestDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The check result reply (arg1 34) opens the risk dialog with the result text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XinNanRiskCheckActivityTest {

    @After
    public void tearDown() {
        // No default handler is left over for the next test in this JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void aPromptWithoutACommaShowsTheResultWithTheConfirmButton() {
        // The app is set up before the screen is built.
        AppStart.app();
        // no extras: the screen asks for nothing
        XinNanRiskCheckActivity check = Robolectric.buildActivity(XinNanRiskCheckActivity.class).setup().get();
        RecordTable2 result = new RecordTable2();
        result.setString(559, "您的风险承受能力为稳健型");
        result.setString(1855, "测评完成");
        // what 100, arg1 34, arg2 0, with the record as obj.
        check.processMessage(Message.obtain(null, 100, 34, 0, result));
        // Commits the dialog's transaction now, so the lookup below finds it.
        check.getFragmentManager().executePendingTransactions();

        RiskTestDialog dialog = (RiskTestDialog) check.getFragmentManager().findFragmentByTag("");
        // The text in 559 is shown as the dialog's content.
        assertEquals("您的风险承受能力为稳健型", ((TextView) dialog.getView().findViewById(R.id.tv_content)).getText().toString());
        // With no comma in the prompt, the button reads 确认.
        assertEquals("确认", ((TextView) dialog.getView().findViewById(R.id.tv_ok)).getText().toString());
    }
}
