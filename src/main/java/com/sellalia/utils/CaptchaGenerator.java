/*
 * Draws a 120 by 60 captcha bitmap for a code string and produces numeric codes to show in it.
 * Drawing uses the plain Random field for colours, noise lines, sizes and angles, while
 * randomDigits takes its digits from the SecureRandom field.
 */
package com.sellalia.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.security.SecureRandom;
import java.util.Random;

public class CaptchaGenerator {
    Random random = new Random();
    private final SecureRandom codeRandom = new SecureRandom();

    public BitmapDrawable createCaptcha(String authCode) {
        if (authCode == null || authCode.length() == 0) {
            throw new IllegalArgumentException("authCode must be > 0");
        }
        int wdChar = 120; //图形宽度
        int htCapt = 60;

        Bitmap finalBit = Bitmap.createBitmap(wdChar, htCapt, Bitmap.Config.RGB_565);
        Canvas drawCanvas = new Canvas(finalBit);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(this.randomColor(200, 250));
        drawCanvas.drawRect(0, 0, wdChar, htCapt, paint);

        // 画干扰线
        paint.setColor(this.randomColor(160, 200));
        int xl = 0;
        int yl = 0;
        for (int i = 0; i < 100; ++i) {
            xl = random.nextInt(wdChar);
            yl = random.nextInt(htCapt);
            drawCanvas.drawLine(xl, yl, xl + random.nextInt(15), yl + random.nextInt(15), paint);
        }
        int strLen = authCode.length();
        // Each character gets a slot of width divided by length plus one; with four characters
        // perLen is 24 and glyphs start at x 12, 36, 60 and 84.
        int perLen = wdChar / (strLen + 1);
        int max = 130, min = 20;
        Matrix matrix = new Matrix();
        for (int i = 0; i < strLen; ++i) {
            char tmpCharAt = authCode.charAt(i);
            paint.setColor(this.randomColor(min, max));
            paint.setTextSize(this.randomInRange(30, 40));
            // setRotate replaces the previous rotation instead of adding to it, so each glyph is
            // turned by its own angle in -30..29 degrees about the bitmap centre.
            matrix.setRotate(this.randomInRange(-30, 30), 60, 30);
            drawCanvas.setMatrix(matrix);
            // Addition binds tighter than the shift, so the baseline is (text height + 60) / 2 -
            // 5.
            drawCanvas.drawText(String.valueOf(tmpCharAt), perLen * i + (perLen >> 1), (this.getTextHeight(paint) + htCapt >> 1) - 5,
                    paint);
        }
        return new BitmapDrawable(finalBit);
    }

    private int getTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        return (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
    }

    /**
     * The upper bound is exclusive: randomInRange(30, 40) yields 30..39.
     */
    private int randomInRange(int lowerBound, int higherBound) {
        return lowerBound + random.nextInt(higherBound - lowerBound);
    }

    private int randomColor(int lowerBound, int higherBound) {
        int rgbArr[] = new int[3];

        if (lowerBound > 255) {
            lowerBound = 255;
        }
        if (higherBound > 255) {
            higherBound = 255;
        }
        for (int i = 0; i < rgbArr.length; ++i) {
            rgbArr[i] = lowerBound + random.nextInt(higherBound - lowerBound);
        }
        return Color.argb(255, rgbArr[0], rgbArr[1], rgbArr[2]);
    }

    /**
     * Returns null for count below 1; otherwise each of the count characters is picked uniformly
     * from 0..9.
     */
    public String randomDigits(int count) {
        if (count < 1) {
            return null;
        }
        String[] RANDOM_PRE_ENGLISH = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",};
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            buff.append(RANDOM_PRE_ENGLISH[codeRandom.nextInt(RANDOM_PRE_ENGLISH.length)]);
        }
        return buff.toString();
    }
}
