package com.sellalia.common.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lz.zs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The order price keyboard's input rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PriceKeyboardTest {

    private PriceKeyboard keyboard;
    private String shown;

    private void open(String value, boolean typed) {
        Context context = RuntimeEnvironment.getApplication();
        // The listener keeps only the latest text, so each assertion reads what the keyboard shows
        // after the last key.
        keyboard = new PriceKeyboard(context, value, typed, 2, 1);
        keyboard.setOnValueChangeListener(text -> shown = text);
    }

    private void press(int... ids) {
        for (int id : ids) {
            keyboard.getContentView().findViewById(id).performClick();
        }
    }

    @Before
    public void setUp() {
        open("", false);
    }

    @Test
    public void leadingZeroTakesOnlyAPointAndThePointComesOnce() {
        // A point on empty input is dropped, and after a leading 0 only a point is taken, so the 5
        // is dropped and "0" stays.
        press(R.id.iv_point, R.id.btn_0, R.id.btn_5);
        assertEquals("0", shown);
        // The second point is dropped because a value takes one point: "0." plus 5 plus 2 gives
        // "0.52".
        press(R.id.iv_point, R.id.btn_5, R.id.iv_point, R.id.btn_2);
        assertEquals("0.52", shown);
    }

    @Test
    public void inputStopsAtSevenCharacters() {
        // Nine keys give a seven-character value: "1234.56" is full, so the 7 and the 8 are
        // dropped.
        press(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.iv_point, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8);
        assertEquals("1234.56", shown);
    }

    @Test
    public void plusAndMinusStepByOneTickOfTheDecimals() {
        open("3.20", true);
        // One step is one unit of the last decimal: 3.20 goes to 3.21 and then to 3.22.
        press(R.id.iv_plus, R.id.iv_plus);
        assertEquals("3.22", shown);
        // The minus step goes back to 3.21, and the delete key drops the last character, giving
        // 3.2.
        press(R.id.iv_minus, R.id.iv_del);
        assertEquals("3.2", shown);
    }

    @Test
    public void priceTypeClearsTheNumberAndStopsTheSteps() {
        press(R.id.btn_3, R.id.btn_ztj);
        assertEquals("涨停价", shown);
        // After a price type, plus clears the value to empty instead of stepping it.
        press(R.id.iv_plus);
        assertEquals("", shown);
        press(R.id.btn_sjfok);
        assertEquals("市价FOK", shown);
    }
}
