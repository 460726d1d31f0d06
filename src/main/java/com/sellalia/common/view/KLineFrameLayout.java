/*
 * Wraps a CapacityKLineView in a FrameLayout and lays text buttons over it: zoom in, zoom out,
 * technical indicator, settings, and a period label. initViews creates and styles the children,
 * and reads the saved indicator configuration from SpUtils to choose the period text. onMeasure
 * hands the full size to each child. onLayout places the buttons using the chart's width and
 * padding and the static KLineBgView.firstChartBottom. Clicks go through ActionClickListener by
 * integer action code. A dialog choice updates the stored id, the button text and the KLineView,
 * then notifies the PeriodClickListener.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.hq.activity.KlingSetingActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.SpUtils;

public class KLineFrameLayout extends FrameLayout {
    public static String TAG = "KLineFrameLayout";
    /**
     * Parsed from the JSON stored under "k_setingdata". Its endIndex is used as an index into
     * periodNames, so it must lie in 0..7.
     */
    IndicatorConfig settings ;

    /**
     * A position in these arrays is the id passed to setPeriodId, setTargetId and the listener
     * callbacks.
     */
    private String[] periodNames = {"5分钟", "15分钟", "30分钟", "60分钟", "日K", "周K", "月K", "年K"};
    private String[] indicatorNames = {"成交量", "MACD", "KDJ", "RSI"};
    private int coordTextSize;
    private int buttonSize;
    private int smallSpace;
    private int magnifyShrink;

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
    private TextView settingsButton;
    private CapacityKLineView capacityView;
    /**
     * 当前选中的周期,默认是日线
     */
    private int periodId = 4;
    /**
     * 当前选中的技术指标， 默认是成交量
     */
    private int indicatorId = 0;

    public KLineFrameLayout(Context context) {
        super(context);
        this.context=context;
    }

    /**
     * Needs initViews to have run, because it touches indicatorButton and kLineView. targetId must
     * be 0..3, or indexing indicatorNames throws. Unlike a dialog choice, this neither calls
     * updateVisibleData nor notifies the listener.
     */
    public void setTargetId(int targetId) {
        indicatorId = targetId;
        indicatorButton.setText(indicatorNames[targetId]);
        kLineView.chartType = targetId;
    }

    /**
     * periodId must be 0..7. Only the label changes, and no listener is called.
     */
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

    public KLineFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KLineFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public KLineView getKLineView() {
        return kLineView;
    }

    /**
     * 设置K线图参数控件
     */
    public void initViews(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        resources = context.getResources();
        this.context=context;
        coordTextSize = (int) context.getResources().getDimension(R.dimen.text_coordinate);
        buttonSize = (int) context.getResources().getDimension(R.dimen.SPACE_40);
        smallSpace = (int) context.getResources().getDimension(R.dimen.SPACE_10);

        magnifyShrink = (int) context.getResources().getDimension(R.dimen.magnify_shrink);

        // In a FrameLayout, children added later draw above earlier ones, so adding the chart
        // first keeps the buttons on top. kLineView is the chart taken from capacityView, so both
        // refer to the same drawing.
        capacityView = new CapacityKLineView(context);
        addView(capacityView);
        kLineView = capacityView.getKLineView();
        zoomInButton = new TextView(context);
        addView(zoomInButton);

        zoomOutButton = new TextView(context);
        addView(zoomOutButton);

        indicatorButton = new TextView(context);
        addView(indicatorButton);

        periodButton = new TextView(context);
        addView(periodButton);
        settingsButton = new TextView(context);
        addView(settingsButton);

        zoomInButton.setOnClickListener(new ActionClickListener(ZOOM_IN));
        zoomOutButton.setOnClickListener(new ActionClickListener(ZOOM_OUT));
        indicatorButton.setOnClickListener(new ActionClickListener(INDICATOR));
        settingsButton.setOnClickListener(new ActionClickListener(SETINGS));

        /**
         * 根据文本设置按钮的大小
         */
        int maxLength = 0;
        int minLength = 0;
        // Finds the longest label across both arrays. "15分钟", "30分钟", "60分钟" and "MACD" each have
        // 4 characters, so maxLength ends at 4 and textLength is 4 times coordTextSize.
        for (String name : periodNames) {
            maxLength = Math.max(maxLength, name.length());
            minLength = Math.min(maxLength, name.length());
        }

        for (String name : indicatorNames) {
            maxLength = Math.max(maxLength, name.length());
        }
        int textLength = maxLength * coordTextSize;

        Gson gson = new Gson();
        String setingdata = SpUtils.getInstance(this.context).getString("k_setingdata");
        // If the stored string is null, fromJson returns null and reading endIndex throws, so the
        // preference must be written before this view is built.
        settings = gson.fromJson(setingdata, IndicatorConfig.class);
        periodId= settings.endIndex;
        // Adding 0.5 before the int cast rounds the positive product to the nearest integer. With
        // coordTextSize 21, the height 1.5 * 21 = 31.5 becomes 32, the settings width 52.5 becomes
        // 53 and the indicator width 73.5 becomes 74.
        styleButton(periodButton, maxLength * coordTextSize, (int) (coordTextSize * 1.5 + 0.5),
                periodNames[periodId], coordTextSize, R.color.ql_text_main, R.color.ql_page_bg);

        styleButton(settingsButton, (int) (coordTextSize *2.5  + 0.5), (int) (coordTextSize *1.5  + 0.5),
                "设置", coordTextSize,  R.color.ql_page_bg,R.drawable.btn_bg_selector);


        styleButton(indicatorButton, (int) (coordTextSize * 3.5 + 0.5), (int) (coordTextSize * 1.5 + 0.5),
                indicatorNames[indicatorId], coordTextSize,  R.color.ql_page_bg,R.drawable.btn_bg_selector);


        styleButton(zoomInButton, buttonSize, buttonSize, "+", magnifyShrink,
                R.color.blue_text_selector,R.drawable.btn_ring_selector);
        styleButton(zoomOutButton, buttonSize, buttonSize, "—", magnifyShrink, R.color.blue_text_selector, R.drawable.btn_ring_selector);

        // Adds the widest button text plus 10. With coordTextSize 22 that gives 4 * 22 + 10 = 98.
        kLineView.labelOffset = textLength + 10;//第一个图表Label横坐标的偏移

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // The buttons carry fixed-size LayoutParams, so each is measured at exactly its w by h.
        // capacityView was added without parameters, so it gets FrameLayout's default match-parent
        // parameters and fills this layout.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置按钮样式
     *
     * @param button  按钮对象
     * @param w
     * @param h
     * @param text    字符
     * @param textSize
     * @param textcolor
     */
    private void styleButton(TextView button, int w, int h, String text, float textSize,
                             int textcolor,int bgResId) {
        LayoutParams params = new LayoutParams(w, h);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // TextView.setTextSize(float) reads its value as scaled pixels, while textSize arrives in
        // pixels from getDimension, so the value first goes through DensityUtils.px2sp.
        button.setTextSize(DensityUtils.px2sp(context, textSize));
        button.setBackgroundResource(bgResId);
        // textcolor must name a color or color-state-list resource. bgResId receives either a
        // color or a drawable resource.
        button.setTextColor(context.getResources().getColorStateList(textcolor));
        button.setLayoutParams(params);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        /**
         * 布局k线
         */
        {
            int width = capacityView.getMeasuredWidth();
            int height = capacityView.getMeasuredHeight();
            // The chart fills the layout from its top-left corner at its measured size. The
            // buttons below read kLineView's width and padding and the static firstChartBottom
            // without recomputing them, so their positions hold only once the chart has been
            // measured.
            capacityView.layout(0 , 0, width + 0 , height + 0 );
        }


        /**
         * 周期名称按钮
         */
        {
            int width = periodButton.getMeasuredWidth();
            int height = periodButton.getMeasuredHeight();
            // Left of the settings button, clear of the MA labels the view draws from the left.
            int l = kLineView.viewWidth - (int) kLineView.rightPadding - settingsButton.getMeasuredWidth() - smallSpace - width;
            // Example: viewWidth 1080, rightPadding 3, settings width 53, smallSpace 10 and width
            // 88 give l = 926, so the button ends 10 pixels left of the settings button. t = (35 -
            // 32) / 2 = 1 centres it in the top band.
            int t = ((int) kLineView.topPadding - height) / 2;
            periodButton.layout(l, t, width + l, height + t);
        }

        /**
         * 设置按钮
         */
        {
            int width = settingsButton.getMeasuredWidth();
            int height = settingsButton.getMeasuredHeight();
            // The right edge lands at viewWidth - rightPadding, flush with the chart frame's right
            // border.
            int l =kLineView.viewWidth  - (int) kLineView.rightPadding -settingsButton.getMeasuredWidth();
            int t = ((int) kLineView.topPadding - height) / 2;
            settingsButton.layout(l, t, width + l, height + t);
        }

        /**
         * 指标按钮
         */
        {
            int width = indicatorButton.getMeasuredWidth();
            int height = indicatorButton.getMeasuredHeight();
            int l = kLineView.viewWidth - (int) kLineView.rightPadding - width;
            // Placed one button height below the first chart's bottom, using the shared static
            // value, at the right end so the indicator's labels from the left stay clear.
            int t = (int) (KLineBgView.firstChartBottom + height);
            // With firstChartBottom 640 and height 32, the button spans 672 to 704.
            indicatorButton.layout(l, t, width + l, height + t);
        }

        /**
         * 缩小按钮
         */
        {
            int width = zoomOutButton .getMeasuredWidth();
            int height = zoomOutButton .getMeasuredHeight();
            // Both zoom buttons are offset from the left edge by rightPadding. With rightPadding
            // 3, buttonSize 40 and smallSpace 10, zoom-out starts at 53 and zoom-in at 103, 10
            // pixels past zoom-out's right edge.
            int l = (int) kLineView.rightPadding + buttonSize + smallSpace;
            // The bottom edge sits smallSpace above the upper panel's bottom: 640 - 40 - 10 = 590,
            // so the button spans 590 to 630.
            int t = (int) KLineBgView.firstChartBottom - buttonSize - smallSpace;
            zoomOutButton .layout(l, t, width + l, height + t);
        }

        /**
         * 放大按钮
         */
        {
            int width = zoomInButton.getMeasuredWidth();
            int height = zoomInButton.getMeasuredHeight();
            int l = (int) kLineView.rightPadding + (buttonSize + smallSpace) * 2;
            int t = (int) KLineBgView.firstChartBottom - buttonSize - smallSpace;
            zoomInButton.layout(l, t, width + l, height + t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Holds one of the action codes and dispatches on it in onClick, so one class serves every
     * button.
     */
    class ActionClickListener implements OnClickListener {
        private int actionType;

        public ActionClickListener(int type) {
            actionType = type;
        }

        @Override
        public void onClick(View v) {
            switch (actionType) {
                case ZOOM_IN:
                    // Each accepted tap changes candleWidth by 2 and calls updateVisibleData. The
                    // check uses the value before the change, so these taps never raise the width
                    // above 32 or lower it below 8.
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
                case SETINGS://设置
                    context.startActivity(new Intent(context, KlingSetingActivity.class));
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * 弹出指标和周期选择窗
     *
     * @param titles 选项列表
     * @param type   0:周期选择 1:指标选择
     */
    private void showSelectionDialog(String[] titles, final int type) {
        // Only PERIOD selects the period title and branch. Any other code, INDICATOR included,
        // takes the indicator path.
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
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
                    if (null != periodListener) {
                        periodListener.onPeriodSelected(getposition);
                        // The crosshair is cleared only when a listener is set.
                        kLineView.crosshairOn=false;
                    }
                } else {// 技术指标  MACD 等
                    indicatorId = getposition;
                    indicatorButton.setText(text);
                    // chartType is set before updateVisibleData, so the refresh draws the chosen
                    // indicator. The listener hears of the change afterwards.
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
    private static final int SETINGS = 4;
    private static final int PERIOD = 0;

    public void setStockInfo(final StockInfo stockInfo) {
        kLineView.setPirceTimes(stockInfo.decimals, stockInfo.market);
        capacityView.setPirceTimes(stockInfo.decimals, stockInfo.volumeUnit);
        capacityView.setMarket(stockInfo.market);
        // volumeUnit must not be zero; integer division throws if it is.
        kLineView.setRefreshTime(stockInfo.volume / stockInfo.volumeUnit);
    }

    /**
     * 更新K线数据
     */
    public void updateStockData(String response, PageResult pageResult) {

        Gson gson = new Gson();
        String setingdata = SpUtils.getInstance(context).getString("k_setingdata");
        settings = gson.fromJson(setingdata, IndicatorConfig.class);
        // Because this re-reads the stored configuration on every data update, the label follows
        // the last saved endIndex. The same null and 0..7 rules as in initViews apply.
        periodButton.setText(periodNames[settings.endIndex]);
        kLineView.handleKLineJson(response, pageResult);
    }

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

    public void setSetingInvisible() {
        if (settingsButton!=null){
            // INVISIBLE hides the button but keeps its measured width, which onLayout still
            // subtracts when placing the period button.
            settingsButton.setVisibility(INVISIBLE);
        }
    }
}
