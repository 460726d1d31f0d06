/*
 * Lays four text buttons over a KLineView: period, indicator, zoom in and zoom out. The period and
 * indicator buttons sit at the left, above and below the upper panel, and the zoom buttons sit at
 * the right just above its bottom. initViews creates and styles the children, and onMeasure passes
 * the full size to each of them. onLayout places the children using the chart's padding and width
 * and the static KLineBgView.firstChartBottom, but only on passes where this layout's bounds
 * changed. Every button click goes through ActionClickListener. A dialog choice updates the id,
 * label and chart, then notifies the PeriodClickListener.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.DensityUtils;

public class KLineLayout extends FrameLayout {
    public static String TAG = "KLineLayout";
    /**
     * Indices 0..5 are the valid period ids here.
     */
    private String[] periodNames = {"5分钟", "15分钟", "30分钟", "60分钟", "日K", "周K"};
    private String[] indicatorNames = {"成交量", "MACD", "KDJ", "RSI"};
    private int coordTextSize;
    private int buttonSize;
    private int smallSpace;
    private int shrinkStep;

    private TextView indicatorButton;
    private TextView periodButton;
    private TextView zoomInButton;
    private TextView zoomOutButton;
    private Resources resources;
    private KLineView kLineView;

    /***********
     * 切换周期回调
     *********/
    private PeriodClickListener periodListener;
    private Context context;
    /**
     * 当前选中的周期,默认是日线
     */
    private int periodId = 4;
    /**
     * 当前选中的技术指标， 默认是成交量
     */
    private int indicatorId = 0;

    /**
     * This constructor builds the child views through initViews, like the other constructors.
     */
    public KLineLayout(Context context) {
        super(context);
        this.context=context;
        initViews(context);
    }

    /**
     * targetId must be 0..3. This changes the label and chartType without redrawing or notifying
     * the listener.
     */
    public void setTargetId(int targetId) {
        indicatorId = targetId;
        indicatorButton.setText(indicatorNames[targetId]);
        kLineView.chartType = targetId;
    }

    public void setPeriodId(int periodId) {
        this.periodId = periodId;
        periodButton.setText(periodNames[periodId]);
    }

    /**
     * 设置切换周期回调
     */
    public void setOnPeriodClickListerner(PeriodClickListener listener) {
        periodListener = listener;
    }

    public KLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        resources = context.getResources();
        this.context=context;
        coordTextSize = (int) context.getResources().getDimension(R.dimen.text_coordinate);
        buttonSize = (int) context.getResources().getDimension(R.dimen.SPACE_40);
        smallSpace = (int) context.getResources().getDimension(R.dimen.SPACE_10);
		shrinkStep = (int) context.getResources().getDimension(R.dimen.magnify_shrink);

		// Added first, so the buttons added after it draw on top of the chart.
		kLineView = new KLineView(context);
		addView(kLineView);
		zoomInButton = new TextView(context);
		addView(zoomInButton);

		zoomOutButton = new TextView(context);
		addView(zoomOutButton);

		indicatorButton = new TextView(context);
		addView(indicatorButton);

		periodButton = new TextView(context);
		addView(periodButton);

        zoomInButton.setOnClickListener(new ActionClickListener(ZOOM_IN));
        zoomOutButton.setOnClickListener(new ActionClickListener(ZOOM_OUT));
        indicatorButton.setOnClickListener(new ActionClickListener(INDICATOR));
        periodButton.setOnClickListener(new ActionClickListener(PERIOD));

		/**
		 * 根据文本设置按钮的大小
		 */
		int maxLength = 0;
		// maxLength ends at 4 ("15分钟", "MACD"), so both text buttons are 4 * coordTextSize wide.
		for (String name : periodNames) {
            maxLength = Math.max(maxLength, name.length());
		}

		for (String name : indicatorNames) {
            maxLength = Math.max(maxLength, name.length());
		}
		int textLength = maxLength * coordTextSize;

        // Uses kLineView.bottomPadding as it stands right after construction. The text buttons are
        // 8 pixels shorter than that gap, so bottomPadding 40 gives them a height of 32.
        styleButton(periodButton, textLength, (int) kLineView.bottomPadding - 8,
                periodNames[periodId], coordTextSize, R.color.ql_page_bg,R.drawable.btn_bg_selector);
        styleButton(indicatorButton, textLength, (int) kLineView.bottomPadding - 8,
                indicatorNames[indicatorId], coordTextSize, R.color.ql_page_bg,R.drawable.btn_bg_selector);

        styleButton(zoomInButton, buttonSize, buttonSize, "+", shrinkStep,
                R.color.blue_text_selector, R.drawable.btn_ring_selector);
        styleButton(zoomOutButton, buttonSize, buttonSize, "—", shrinkStep,
                R.color.blue_text_selector, R.drawable.btn_ring_selector);

        // With coordTextSize 22, the chart's labels start 4 * 22 + 10 = 98 pixels in, past the
        // text buttons at the left.
        kLineView.labelOffset = textLength + 10;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置按钮样式
     * 
     * @param button
     *            按钮对象
     * @param w
     * @param h
     * @param text
     *            字符
     */
    private void styleButton(TextView button, int w, int h, String text, float textSize, int textcolor,int bgResId) {
		LayoutParams params = new LayoutParams(w, h);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(DensityUtils.px2sp(context, textSize));
		button.setBackgroundResource(bgResId);
		button.setTextColor(context.getResources().getColorStateList(textcolor));
		button.setLayoutParams(params);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed only when this layout's bounds change. Otherwise they keep their old
		// positions, even if the chart's padding or firstChartBottom has moved.
		if (changed) {
            /**
             * 布局k线
             */
            {
                int width = kLineView.getMeasuredWidth();
                int height = kLineView.getMeasuredHeight();


                kLineView.layout(0 ,0 , width + 0 , height + 0 );

            }


			/**
			 * 周期名称按钮
			 */
			{
				int width = periodButton.getMeasuredWidth();
				int height = periodButton.getMeasuredHeight();
				// left is this layout's own x within its parent, added to the chart's leftPadding.
				// With left 0 and leftPadding 3, the button starts at x = 3.
				int l = (int) kLineView.leftPadding + left;
				// Centres the button in the top band: topPadding 35 and height 32 give t = 1.
				int t = ((int) kLineView.topPadding - height) / 2;
				periodButton.layout(l, t, width + l, height + t);
			}

			/**
			 * 指标按钮
			 */
			{
				int width = indicatorButton.getMeasuredWidth();
				int height = indicatorButton.getMeasuredHeight();
				int l = left + (int) kLineView.leftPadding;
				// The button height is bottomPadding - 8, so t = firstChartBottom + 4, centring it
				// in the gap between the panels. With firstChartBottom 640 and bottomPadding 40 it
				// spans 644 to 676, clear of a lower panel starting at 680.
				int t = (int) KLineBgView.firstChartBottom + ((int) kLineView.bottomPadding - height) / 2;
				indicatorButton.layout(l, t, width + l, height + t);
			}

			/**
			 * 缩小按钮
			 */
			{
				int width = zoomOutButton.getMeasuredWidth();
				int height = zoomOutButton.getMeasuredHeight();
				// Zoom-out sits one button-plus-gap left of zoom-in. With viewWidth 1080,
				// rightPadding 3, buttonSize 40 and smallSpace 10, zoom-out starts at 977 and
				// zoom-in at 1027, ending 10 pixels inside the border at 1077.
				int l = kLineView.viewWidth - (int) kLineView.rightPadding - (buttonSize + smallSpace) * 2;
				// The bottom edge sits smallSpace above the upper panel's bottom: 640 - 40 - 10 =
				// 590.
				int t = (int) KLineBgView.firstChartBottom - buttonSize - smallSpace;
				zoomOutButton.layout(l, t, width + l, height + t);
			}

			/**
			 * 放大按钮
			 */
			{
				int width = zoomInButton.getMeasuredWidth();
				int height = zoomInButton.getMeasuredHeight();
				int l = kLineView.viewWidth - (int) kLineView.rightPadding - (buttonSize + smallSpace);
				int t = (int) KLineBgView.firstChartBottom - buttonSize - smallSpace;
				zoomInButton.layout(l, t, width + l, height + t);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	class ActionClickListener implements OnClickListener {
		private int actionType;

		public ActionClickListener(int type) {
			actionType = type;
		}

        @Override
        public void onClick(View v) {
            switch (actionType) {
                case ZOOM_IN:
                    // The check uses the width before the change, so these taps never raise
                    // candleWidth above 32 or lower it below 8. Each accepted change redraws
                    // through updateVisibleData.
                    if (kLineView.candleWidth <= 30.0F) {
                        kLineView.candleWidth += 2.0F;
                        kLineView.updateVisibleData();
                    }
                    break;
                case ZOOM_OUT:
                    if (kLineView.candleWidth >= 10.0F) {
                        kLineView.candleWidth -= 2.0F;
                        kLineView.updateVisibleData();
                    }
                    break;
                case INDICATOR: // 指标
                    showSelectionDialog(indicatorNames, actionType);
                    break;
                case PERIOD:// 周期
                    showSelectionDialog(periodNames, actionType);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 设置价格倍数
     * 
     * @param pricetimes
     * @param minprice
     */
	public void setPirceTimes(int pricetimes, byte minprice) {
		kLineView.setPirceTimes(pricetimes, minprice);
	}

	/**
	 * 弹出指标和周期选择窗
	 * 
	 * @param titles
	 *            选项列表
	 * @param type
	 *            0:周期选择 1:指标选择
	 */
	private void showSelectionDialog(String[] titles, final int type) {
		MultiChoiceDialog dialog = new MultiChoiceDialog(context);
		// Only PERIOD selects the period title and branch. Any other code takes the indicator
		// path.
		if (type == PERIOD) {
			dialog.setTitle("设置K线周期");
		} else {
			dialog.setTitle("设置技术指标");

        }
        dialog.setItemsSimple(titles, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int getposition) {
                if (type == PERIOD) {// 周期 日线 周线等
                    periodId = getposition;
					periodButton.setText(text);
                    // A period choice does not redraw the chart here. Only the listener, if one is
                    // set, learns of it.
                    if (null != periodListener) {
                        periodListener.onPeriodSelected(getposition);
					}
                } else {// 技术指标  MACD 等
					indicatorId = getposition;
					indicatorButton.setText(text);
					// chartType is set before updateVisibleData, so the redraw uses the chosen
					// indicator.
					kLineView.chartType = getposition;
					kLineView.updateVisibleData();
                    if (null != periodListener) {
                        periodListener.onIndicatorSelected(getposition);
					}
				}
			}
		});
		dialog.show();
	}

	/**
	 * 点击按钮事件标识
	 */
	private static final int ZOOM_IN = 2;
	private static final int ZOOM_OUT = 3;
	private static final int INDICATOR = 1;
	private static final int PERIOD = 0;

	/**
	 * 周期切换回调
	 */
	public interface PeriodClickListener {
        /**
         * 周期切换
         *
         * @param periodId
         */
        void onPeriodSelected(int periodId);

        /**
         * 指标切换
         *
         * @param indicatorId
         */
        void onIndicatorSelected(int indicatorId);
    }
}
