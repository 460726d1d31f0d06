package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** 手机号码激活 from the options login: the code the options trade server sent ([146,253]) activates the phone. */
@RunWith(RobolectricTestRunner.class)
public class AuthCodeActivityTest {
    private static final String PHONE = "13912345678";
    private StandInSession session;

    @Before
    public void start() throws Exception {
        session = StandInSession.start();
    }

    @After
    public void stop() {
        session.stop();
    }

    /** the code the stand-in texts to the phone (its seed is StandInServers' 42) */
    private static String smsCode(String phone) {
        // phone + 42L joins strings ("…42"). Its hash, made positive, is taken mod 1000000 and
        // zero-padded to six digits.
        return String.format("%06d", Math.abs((phone + 42L).hashCode()) % 1000000);
    }

    @Test
    public void theTextedCodeActivatesThePhone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthCodeActivity.class);
        intent.putExtra("from_which_page", 9);
        final AuthCodeActivity screen = Robolectric.buildActivity(AuthCodeActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_phone)).setText(PHONE);
        // The code must be requested before activating, otherwise there is nothing to compare
        // against.
        screen.findViewById(R.id.btn_getVerCode).performClick();
        // the 激活 button, last in the layout
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.et_phone).getParent();
        // Found by position, so moving the 激活 button out of the last slot breaks this.
        final View activate = form.getChildAt(form.getChildCount() - 1);

        ((EditText) screen.findViewById(R.id.et_smsCode)).setText("000000".equals(smsCode(PHONE)) ? "111111" : "000000");
        activate.performClick();
        assertEquals("您输入短信验证码有误", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_smsCode)).setText(smsCode(PHONE));
        // The server's reply arrives on another thread, so the click is repeated until the screen
        // finishes.
        StandInSession.waitFor(() -> {
            activate.performClick();
            return screen.isFinishing();
        });
        assertEquals("手机号码已激活", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // On success the phone is saved under "phone".
        assertEquals(PHONE, session.app.spUtils.getString("phone"));
    }
}
