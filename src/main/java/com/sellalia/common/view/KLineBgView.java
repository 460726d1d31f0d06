/*
 * Draws the fixed background of a two-panel candlestick chart. The upper panel is six row steps
 * tall with five dashed row lines, and the lower panel is three steps tall with one dashed middle
 * line. The constructors load padding from dimension resources. onMeasure accepts the offered size
 * and calls computeLayout, which sets the step height and each panel's edges before onDraw uses
 * them. The vertical edges live in static fields, so all instances share them, and other classes
 * read the values left by whichever instance measured last.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lz.zs.R;

public class KLineBgView extends View {
	public int viewWidth, viewHeight;

	/**
	 * leftPadding starts at 0 and becomes 3 only in computeLayout. initDimens replaces the other
	 * three initial values, because field initializers run before the constructor body.
	 */
	protected float leftPadding, rightPadding = 10, topPadding = 50, bottomPadding = 40;
	protected float stepHeight, chartWidth;
	public float centerX;
	public float labelOffset = 0;
	public float textSize = 22;
	public Rect plotRect;

	/**
	 * These are static, so computeLayout on any instance overwrites the values every other
	 * instance and reader sees.
	 */
	public static float chartTop, firstChartBottom;
	public static float secondChartTop, secondChartBottom;

	public static float threeStepHeight, sixStepHeight;

	/**
	 * The pattern alternates an 8-pixel dash and an 8-pixel gap, starting 1 pixel into it.
	 */
	protected static final PathEffect dashEffect = new DashPathEffect(new float[] { 8, 8, 8, 8 }, 1);

	/**
	 * Gap between the chart's left edge and the labels written inside it.
	 */
	protected static final float CHART_EXTRA_PADDING = 6;

	public KLineBgView(Context context) {
		super(context);
		initDimens(context);
	}

	public KLineBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimens(context);
	}

	public KLineBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimens(context);
	}

	private void initDimens(Context context) {
		// getDimension returns pixels already scaled for the screen density, so these values serve
		// directly as canvas coordinates.
		textSize = context.getResources().getDimension(R.dimen.text_coordinate);
		rightPadding = 3;
		topPadding = context.getResources().getDimension(R.dimen.SPACE_35);
		bottomPadding = context.getResources().getDimension(R.dimen.SPACE_40);
		plotRect = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
		computeLayout(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setBackgroundResource(android.R.color.transparent);

		drawFirstChartFrame(canvas); // 第一个图表的标框

		drawSecondChartFrame(canvas); // 第二个图表的标框

		drawOverlay(canvas);
	}

	/**
	 * 计算两个图表的位置和尺寸
	 */
	public void computeLayout(int w, int h) {

		viewHeight = h;
		viewWidth = w;

		leftPadding = 3;
		chartWidth = viewWidth - leftPadding - rightPadding;

		// The height is split into topPadding, six steps for the upper panel, bottomPadding as the
		// gap between the panels, three steps for the lower panel, and a 20-pixel remainder.
		// Example: h = 1000 with both paddings 40 gives (1000 - 40 - 40 - 20) / 9 = 100. The upper
		// panel then spans 40 to 640 and the lower one 680 to 980.
		stepHeight = (viewHeight - topPadding - bottomPadding - 20) / 9;

		chartTop = topPadding;
		sixStepHeight = stepHeight * 6;
		firstChartBottom = chartTop + sixStepHeight;

		threeStepHeight = stepHeight * 3;
		secondChartTop = firstChartBottom + bottomPadding;
		secondChartBottom = secondChartTop + threeStepHeight;

		// plotRect covers only the upper panel, truncated to whole pixels.
		plotRect.left = (int) leftPadding;
		plotRect.right = (int) (viewWidth - rightPadding);
		plotRect.top = (int) topPadding;
		plotRect.bottom = (int) firstChartBottom;

		// Example: width 1080 with side paddings of 3 gives chartWidth 1074 and centerX 540.
		centerX = leftPadding + chartWidth / 2;
	}

	private void drawGridLines(Canvas canvas) {
		Paint pt = new Paint();// k线的网格
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, pt);

		pt.setColor(Color.GRAY);
		pt.setStyle(Paint.Style.STROKE);
		pt.setAntiAlias(true);
		pt.setPathEffect(dashEffect);

		// i runs from 1 to 5, so only the five inner row borders are dashed. The solid frame drawn
		// by drawFirstChartFrame covers steps 0 and 6.
		for (int i = 1; i <= 5; i++) {
			canvas.drawLine(leftPadding, topPadding + stepHeight * i, viewWidth - rightPadding, topPadding + stepHeight * i, pt);
		}
	}

	private void drawFirstChartFrame(Canvas canvas) {
		Paint pt = new Paint();
		pt.setColor(Color.GRAY);
		pt.setStrokeWidth(2);
		canvas.drawLine(leftPadding, topPadding, viewWidth - rightPadding, topPadding, pt);

		canvas.drawLine(leftPadding, topPadding, leftPadding, firstChartBottom, pt);
		canvas.drawLine(viewWidth - rightPadding, firstChartBottom, viewWidth - rightPadding, topPadding, pt);
		canvas.drawLine(viewWidth - rightPadding, firstChartBottom, leftPadding, firstChartBottom, pt);
		drawGridLines(canvas);
	}

	private void drawSecondChartFrame(Canvas canvas) {
		Paint pt = new Paint();
		pt.setColor(Color.GRAY);
		pt.setStrokeWidth(2);

		canvas.drawLine(leftPadding, secondChartTop, viewWidth - rightPadding, secondChartTop, pt);
		canvas.drawLine(leftPadding, secondChartTop, leftPadding, secondChartBottom, pt);
		canvas.drawLine(viewWidth - rightPadding, secondChartTop, viewWidth - rightPadding, secondChartBottom, pt);
		canvas.drawLine(leftPadding, secondChartBottom, viewWidth - rightPadding, secondChartBottom, pt);

		// 中线
		pt.reset();
		pt.setAntiAlias(true);
		pt.setColor(Color.GRAY);
		pt.setStyle(Paint.Style.STROKE);
		pt.setPathEffect(dashEffect);

		// This is half of the three-step panel: with secondChartTop 680 and stepHeight 100 the
		// line sits at 830.
		float middleRowY = secondChartTop + stepHeight * 3 / 2;
		canvas.drawLine(leftPadding, middleRowY, viewWidth - rightPadding, middleRowY, pt);
	}

	/**
	 * 画叠加层
	 */
	private void drawOverlay(Canvas canvas) {
	}

	public float measureTextWidth(Paint pt, String text) {
		return pt.measureText(text);
	}

	/**
	 * 取得字符高度
	 */
	public float getTextHeight(Paint pt) {
		Paint.FontMetrics fontMetrics = pt.getFontMetrics();
		// ascent is negative, so this adds the distances above and below the baseline: ascent -20
		// and descent 5 give 25.
		return fontMetrics.descent - fontMetrics.ascent;
	}
}
