/*
 * Wraps a KLineView in a FrameLayout and lays a semi-transparent info panel over it, showing the
 * values of the candle the user is touching. The chart's move listener passes in the touched
 * KLineData, the touch coordinates and a top offset. These are stored in fields, and refreshPopup
 * turns them into label/value rows for a disabled ListView. Set priceTimes, unitDivisor (both
 * through setPirceTimes) and the market flag before the first touch, because refreshPopup reads
 * them on every rebuild. The panel's visibility flag is also copied into the global
 * QlMobileApp.isShow.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 带持仓量的K线图
 */
public class CapacityKLineView extends FrameLayout{

	public static String TAG = CapacityKLineView.class.getSimpleName(); 
	private Context context;
	private List<InfoItem> infoItems;  //指标列表
	private LinearLayout popupLayout;  //指标布局
	private FrameLayout.LayoutParams popupParams;
	private KLineView kLineView;
	/**
	 * Written by the chart's move listener and read by refreshPopup to show or hide the panel.
	 */
	public boolean popupVisible;       //指标显示状态
	private float startX;
	private float startY;
	private float popupTop;
	/**
	 * Open interest is divided by this before formatting; the default of 1 leaves it unchanged.
	 */
	public int unitDivisor = 1;
	private KLineData klineData;
	private boolean isIndexMarket;
	
	/**
	 * Passed as both of the last two arguments to every QuoteUtils price, change and open builder
	 * call in refreshPopup.
	 */
	public int priceTimes;
	
	private TypedListAdapter<InfoItem> infoAdapter;
	
	public CapacityKLineView(Context context){
		super(context);
		// A single list that refreshPopup clears and refills on each touch move.
		infoItems = new ArrayList<InfoItem>();
		init(context);
	}
	public CapacityKLineView(Context context, AttributeSet attrs){
		super(context, attrs); 
		infoItems = new ArrayList<InfoItem>();
		init(context);
    }
    public CapacityKLineView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		infoItems = new ArrayList<InfoItem>();
		init(context);
	}
    public KLineView getKLineView(){
    	return kLineView;
    }
    public void init(Context context) {
        this.context = context;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		kLineView = new KLineView(context);
		kLineView.setTag("KLineView");
		addView(kLineView, params);
        // createPopup runs after the chart is added, so the panel is the later child and
        // FrameLayout draws it above the chart.
        createPopup();
        kLineView.setOnMoveListener(new KLineView.OnMoveListener() {
            @Override
            public void onMoveChanged(boolean isShow, KLineData kLineData, float x, float y, float top) {
            	// The listener only stores what the chart reports; refreshPopup reads these fields
            	// to place and fill the panel.
            	popupVisible = isShow;
            	QlMobileApp.isShow = isShow;
                klineData = kLineData;
                startX = x;
                startY = y;
                popupTop = top;
                refreshPopup();
            }
        });
    }
    private void createPopup() {
        popupLayout = new LinearLayout(context);
        popupLayout.removeAllViews();
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        // The panel has a fixed width from resources, and its height wraps the rows.
        int width = (int)context.getResources().getDimension(R.dimen.kline_popupinfo_width);
        popupParams = new FrameLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupLayout.setLayoutParams(popupParams);
        ListView listView = new ListView(context);
        listView.setDividerHeight(0);
        // The list only displays values, so disabling it keeps rows from reacting to presses.
        listView.setEnabled(false);
        // The row layout depends on whether the hosting context is a LandscapeActivity.
        infoAdapter = new TypedListAdapter<InfoItem>(context, context instanceof LandscapeActivity ? R.layout.ql_view_trend_popup1 : R.layout.ql_view_trend_popup) {
			@Override
			protected void bindViewHolder(AdapterViewHolder viewHolder, InfoItem t) {
				viewHolder.setText(R.id.tv_key, t.label);
				TextView tv = (TextView) viewHolder.findView(R.id.tv_value);
				tv.setText(t.value.text);
				// PriceData.value is used as the text color of the value cell.
				tv.setTextColor(t.value.value);
			}
		};
		listView.setAdapter(infoAdapter);
        popupLayout.addView(listView);
        popupLayout.setBackgroundColor(Color.BLACK);
        // An alpha of 180 out of 255 gives a black background about 70% opaque.
        popupLayout.getBackground().setAlpha(180);
        // Hidden until the chart first reports a move.
        popupLayout.setVisibility(GONE);
        addView(popupLayout);
    }
    public void refreshPopup() {
        // Before any move event, klineData is null, so nothing is built and the panel stays
        // hidden.
        if (klineData == null) {
            return;
        }
        Logger.debug("isShow=="+popupVisible);
        popupLayout.setVisibility(popupVisible ? View.VISIBLE : View.GONE);
        // The top margin follows the vertical offset reported by the chart.
        popupParams.setMargins(0, (int)popupTop, 0, 0);
        // The side is chosen by comparing the touch x with the touch y: when x is larger the panel
        // sits at the left, otherwise at the right.
        if(startX > startY){
        	popupParams.gravity = Gravity.LEFT;
        }else{
        	popupParams.gravity = Gravity.RIGHT;
        }
        popupLayout.setLayoutParams(popupParams);
        infoItems.clear();
    	PriceData dateData = new PriceData(DateUtils.formatDateTime(klineData.date), Color.WHITE);
    	// Change, percent and every price color are measured against one base: openPrice when
    	// useOpenAsBase is set, preClose otherwise.
    	PriceData rangeData = QuoteUtils.buildPercentItem(context, klineData.closePrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose);
    	PriceData changeData = QuoteUtils.buildChangeItem(context, klineData.closePrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose, priceTimes, priceTimes);
    	PriceData openData = QuoteUtils.buildPriceItem(context, klineData.openPrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose, priceTimes, priceTimes);
    	PriceData currentData = QuoteUtils.buildPriceItem(context, klineData.closePrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose, priceTimes, priceTimes);
    	PriceData highData = QuoteUtils.buildPriceItem(context, klineData.highPrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose, priceTimes, priceTimes);
    	PriceData lowData = QuoteUtils.buildPriceItem(context, klineData.lowPrice, klineData.useOpenAsBase?klineData.openPrice:klineData.preClose, priceTimes, priceTimes);
    	// For example, an open interest of 50000 with unitDivisor 100 is formatted as 500.
    	PriceData csData = new PriceData(NumberFormatUtils.formatWithUnit(klineData.openInterest/unitDivisor, 1), Color.YELLOW);
    	PriceData volumeData = new PriceData(NumberFormatUtils.formatWithUnit(klineData.volume, 1), Color.YELLOW);
        PriceData amountData = new PriceData(NumberFormatUtils.formatWithUnit(klineData.amount, 1), Color.WHITE);
        
    	infoItems.add(new InfoItem("日期", dateData));
    	infoItems.add(new InfoItem("开盘", openData));
    	infoItems.add(new InfoItem("最高", highData));
    	infoItems.add(new InfoItem("最低", lowData));
    	infoItems.add(new InfoItem("收盘", currentData));
    	// Non-index markets get 9 rows ending in change, range, volume and open interest. Index
    	// markets get 8 rows, with range, volume and amount, and no change row.
    	if(!isIndexMarket){
    		infoItems.add(new InfoItem("涨跌", changeData));
    		infoItems.add(new InfoItem("幅度", rangeData));
    		infoItems.add(new InfoItem("总量", volumeData));
    		infoItems.add(new InfoItem("持仓", csData));
    	}else{
    		infoItems.add(new InfoItem("幅度", rangeData));
    		infoItems.add(new InfoItem("总量", volumeData));
    		infoItems.add(new InfoItem("金额", amountData));
    	}
        // The adapter receives the refilled list and is then told to redraw.
        infoAdapter.replaceItems(infoItems);
        infoAdapter.notifyDataSetChanged();
    }
    /**
     * One panel row: a fixed label plus colored text.
     */
    class InfoItem {
        public String label;
        public PriceData value;
        public InfoItem(String label, PriceData value) {
            this.label = label;
            this.value = value;
        }
    }
    
    /**
     * Reads the JSON saved under "hyinfo" in the app's shared preferences. It returns null when
     * the value is empty, and otherwise parses it with a new Gson on each call.
     */
    public StockOrder getCurStockInfo(){
    	String hyinfo = QlMobileApp.getInstance().spUtils.getString("hyinfo");
    	if (TextUtils.isEmpty(hyinfo)) {
			return null;
		}
    	return new Gson().fromJson(hyinfo, StockOrder.class);
    }
    public void setPirceTimes(int times,int needdiv) {
        this.priceTimes = times;
        this.unitDivisor = needdiv;
    }
    public void setMarket(int market) {
        // Market codes 1 and 2 count as index markets, which changes the rows in refreshPopup.
        isIndexMarket = (market == 1 || market == 2);
    }
    public void setType(int type) {
		// Writes straight into the chart's chartType field; no redraw is started here.
		kLineView.chartType = type;
	}
}
