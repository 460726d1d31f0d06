/*
 * Custom view that paints a white background and fills one fixed four-sided shape in
 * semi-transparent yellow.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MyRegionView extends View
{

	public MyRegionView(Context context)
	{
		super(context);
	}

	public MyRegionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MyRegionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
        super.onDraw(canvas);

        setBackgroundColor(Color.WHITE);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true); //设置画笔的抗锯齿效果

        Path path = new Path();
        // Coordinates are raw pixels, not scaled for screen density, so the shape's size and
        // position differ between devices, and parts may fall outside a small view.
        path.moveTo(450, 50); //这里定义的四个点构成一个四边形
        path.lineTo(350, 30);
        path.lineTo(250, 160);
        path.lineTo(50, 450);
        path.close(); //使这些点构成封闭的多边形
        // A new Paint fills by default, so the closed path is drawn as a solid shape at alpha 200
        // of 255.
        linePaint.setARGB(200, 255, 215, 0);
        canvas.drawPath(path, linePaint);
    }


}
