/*
 * Shows the trade-by-trade detail list for the instrument saved as JSON under the preference key
 * "hyinfo". Resuming, becoming visible, being unhidden or app event code 4 sends a detail request
 * tagged with requestId. Replies arrive through the event bus in onEvent, which repacks them as a
 * Message for processMessage. A matching ResultList stores the raw ticks and sends a board
 * request, and a matching StockInfo then drives updateDetailList, which turns tick deltas into
 * totals and rebuilds the adapter. When the saved market is 1 or 2, the second and third columns
 * show change and lots instead of volume, position change and direction.
 */
package com.sellalia.hq.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.ResultList;
import com.sellalia.common.bean.ShortItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends BaseFragment {
    private static final String TAG = "DetailFragment";

    private ListView detailList;

    private TextView volumeText;// 成交量 ---》 涨跌
    private TextView positionText;// 仓差 ---》手数
    private TextView directionText;// 性质

    /**
     * A new adapter is built on each updateDetailList; clearList empties it only if one exists.
     */
    private TypedListAdapter<TickData> detailAdapter;

    private int mainTextColor;
    /**
     * baseVolume and dealCount are copied from the latest StockInfo in updateDetailList; nothing
     * in this class reads them back.
     */
    public long baseVolume = 0;

    public long dealCount;

    public static DetailFragment newInstance() {
        DetailFragment fragment = new DetailFragment();
        return fragment;
    }

    /**
     * Raw ticks from the last matching ResultList, still holding per-tick deltas; updateDetailList
     * works on copies so these can be summed again later.
     */
    private List<TickData> detailItems = new ArrayList<>();
    /**
     * Set once in initData from the saved market and read by the header setup and by every row
     * binding.
     */
    private boolean showPriceMode = false;

    @Override
    public void initViews() {
        detailList = (ListView) rootView.findViewById(R.id.lv_detail);

        volumeText = (TextView) rootView.findViewById(R.id.tv_xl);
        positionText = (TextView) rootView.findViewById(R.id.tv_cangcha);
        directionText = (TextView) rootView.findViewById(R.id.tv_xz);

        // Cached once; neutral prices, zero position changes and flag values other than 0 or 1 are
        // drawn in this skin color.
        mainTextColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    public void initData() {
        StockOrder info = getHoldingInfo();
        // getHoldingInfo returns null when nothing is stored; the default columns are kept and no
        // request is sent in that case.
        showPriceMode = info != null && (info.market == 1 || info.market == 2);

        // Relabels the headers to match the price-mode row layout; rows hide their direction
        // column in this mode as well.
        if (showPriceMode) {
            volumeText.setText("涨跌");
            positionText.setText("手数");
            directionText.setVisibility(View.GONE);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_detail;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is SubMainActivity; the list reloads only when its checkedId is 0, its
        // drawer is closed and this fragment is not hidden.
        SubMainActivity activity = (SubMainActivity) getActivity();
        Logger.info(TAG, "checkId:" + activity.checkedId);
        if (activity.checkedId == 0 && !activity.drawerOpen && !isHidden()) {

            // Clearing first removes the previous rows while the new request is pending.
            clearList();

            StockOrder info = getHoldingInfo();
            requestDetail(info);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Without an attached activity there is nothing to check, so no request is sent.
            if (getActivity() == null){
                return;
            }
            SubMainActivity activity = (SubMainActivity) getActivity();
            Logger.info(TAG, "setUserVisibleHint=checkId:" + activity.checkedId);

            if (activity.checkedId == 0 && !activity.drawerOpen && !isHidden()) {
                StockOrder info = getHoldingInfo();
                clearList();
                requestDetail(info);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Tag sent with every request here; replies are accepted only when their count (ResultList) or
     * pageId (StockInfo) equals it.
     */
    int requestId = 99;
    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Replies that arrive while hidden are dropped.
        if (isHidden()) return;
        switch (msg.what) {
            // msg.what is the event's arg1 and msg.arg1 its arg3, as packed by onEvent.
            case 100:
                if (msg.arg1 == 14) {
                    if (msg.obj instanceof ResultList) {
                        ResultList pkg = (ResultList) msg.obj;
                        // Example: with requestId 99, a ResultList whose count is 99 replaces
                        // detailItems and sends the board request; any other count is ignored.
                        if (pkg.count == requestId) {
                            detailItems = pkg.items;
                            requestDetailList();
                        }
                    }
                } else if (msg.arg1 == 10) {
                    StockInfo pkg = (StockInfo) msg.obj;
                    if (((StockInfo) msg.obj).pageId == requestId) {
                        updateDetailList(pkg);
                    }
                }
                break;
            // A tagged quote re-sends the detail request for that quote's own code and market
            // instead of the saved holding.
            case 101:// 股票报价信息
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo pkg = (StockInfo) msg.obj;
                        if (((StockInfo) msg.obj).pageId == requestId) {
                            StockOrder stockInfo = new StockOrder();
                            stockInfo.name = pkg.code;
                            stockInfo.market = pkg.market;
                            requestDetail(stockInfo);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the saved holding's market and name with the same requestId, so its reply passes the
     * pageId check.
     */
    private void requestDetailList() {
        StockOrder info = getHoldingInfo();
        QuoteRequests.sendBoardRequest(app.mHqNet, info.market, info.name, requestId);
    }

    /**
     * Code comes from the holding's name, type from its market, and the short value is fixed at
     * 50.
     */
    private void requestDetail(StockOrder info) {
        if (info == null) return;
        ShortItem param = new ShortItem();
        param.code = info.name;
        param.type = info.market;
        param.shortValue = (short) 50;

        QuoteRequests.sendRequest(app.mHqNet, param, requestId);
    }

    private void updateDetailList(StockInfo stockInfo) {
        // With no raw ticks the current adapter is left in place.
        if (detailItems == null || !(detailItems.size() != 0))
            return;

        baseVolume = stockInfo.volume;
        dealCount = stockInfo.dealCount;

        // Copies are needed because the loop below overwrites id and index with totals; the stored
        // deltas stay intact for the next update.
        List<TickData> ticks = new ArrayList<>();
        for (TickData item : detailItems) {
            ticks.add(item.copy());
        }

        // Turn the per-tick deltas into running totals
        int id = 0, index = 0;
        // Example: ids 34200, 3, 2 become 34200, 34203, 34205; index 1000, 2, -1 becomes 1000,
        // 1002, 1001, and with preClose 1000 status is 0, 2, 1.
        for (TickData tick : ticks) {
            int id2 = id + tick.id;
            int index2 = index + tick.index;

            tick.id = id2;
            tick.index = index2;
            // status, the price minus the previous close, is shown as the change in price mode.
            tick.status = index2 - stockInfo.preClose;

            // timestamp is the time field divided by volumeUnit and is shown in the lots column in
            // price mode.
            tick.timestamp = tick.time / stockInfo.volumeUnit;

            id = id2;
            index = index2;
        }

        // Each update builds a fresh adapter that captures this stockInfo for decimals and
        // reference prices.
        detailAdapter = new TypedListAdapter<TickData>(context, R.layout.ql_item_listview_qq_detail, ticks) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, TickData item) {
                // valid chooses between a clock-time format and a duration format for the summed
                // id.
                holder.setText(R.id.tv_time, item.valid ? DateUtils.formatTimeWithColons(item.id) : DateUtils.formatDuration(item.id));
                TextView priceText = (TextView) holder.findView(R.id.tv_time);

                holder.setText(R.id.tv_price, NumberUtils.formatPrice(item.index, stockInfo.decimals, stockInfo.decimals));

                priceText = (TextView) holder.findView(R.id.tv_price);
                // Prices above the reference get the up color, below it the down color, and equal
                // the main color; the reference is the previous close in price mode and preSettle
                // otherwise.
                int basePrice = showPriceMode ? stockInfo.preClose : stockInfo.preSettle;

                if (item.index > basePrice) {
                    priceText.setTextColor(getResources().getColor(R.color.ql_price_up));
                } else if (item.index < basePrice) {
                    priceText.setTextColor(getResources().getColor(R.color.ql_price_down));
                } else {
                    priceText.setTextColor(mainTextColor);
                }

                if (showPriceMode) {
                    TextView _volumeText = (TextView) holder.findView(R.id.tv_xl);
                    // Both the signed change text and its color come from buildSignedItem, using
                    // the status computed above.
                    PriceData price = QuoteUtils.buildSignedItem(context, item.status, stockInfo.decimals, stockInfo.decimals, true);
                    _volumeText.setText(price.text);
                    _volumeText.setTextColor(price.value);

                    holder.setText(R.id.tv_cangcha, String.valueOf(item.timestamp));
                    holder.findView(R.id.tv_xz).setVisibility(View.GONE);
                } else {
                    // Volume comes from the tick's time field and position change from seq, both
                    // formatted with volumeUnit.
                    holder.setText(R.id.tv_xl, NumberFormatUtils.formatWithUnit(item.time, stockInfo.volumeUnit));
                    TextView volumeText = (TextView) holder.findView(R.id.tv_xl);
                    holder.setText(R.id.tv_cangcha, NumberFormatUtils.formatWithUnit(item.seq, stockInfo.volumeUnit));
                    TextView positionText = (TextView) holder.findView(R.id.tv_cangcha);

                    // Position change is colored by the sign of seq.
                    if (item.seq == 0) {
                        positionText.setTextColor(mainTextColor);
                    } else if (item.seq > 0) {
                        positionText.setTextColor(getResources().getColor(R.color.ql_price_up));
                    } else {
                        positionText.setTextColor(getResources().getColor(R.color.ql_price_down));
                    }

                    holder.setText(R.id.tv_xz, getDirectionText(item.kind));
                    TextView directionText = (TextView) holder.findView(R.id.tv_xz);

                    // flag 0 colors volume and direction up, 1 colors them down, and any other
                    // value uses the main color.
                    if (item.flag == 0) {
                        volumeText.setTextColor(getResources().getColor(R.color.ql_price_up));
                        directionText.setTextColor(getResources().getColor(R.color.ql_price_up));
                    } else if (item.flag == 1) {
                        volumeText.setTextColor(getResources().getColor(R.color.ql_price_down));
                        directionText.setTextColor(getResources().getColor(R.color.ql_price_down));
                    } else {
                        volumeText.setTextColor(mainTextColor);
                        directionText.setTextColor(mainTextColor);
                    }
                }
            }
        };
        detailList.setAdapter(detailAdapter);

        try {
            // Scrolls to the last row; ticks has the same size as detailItems, and any exception
            // from the list is ignored.
            detailList.setSelection(detailItems.size() - 1);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment requests again without clearing, so the old rows stay until a reply
        // rebuilds the list.
        if (!hidden) {
            requestDetail(getHoldingInfo());
        }
    }

    /**
     * Parses the stored JSON on every call, so each caller gets a separate object.
     */
    public StockOrder getHoldingInfo() {
        String info = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(info)){
            return null;
        }
        StockOrder stockInfo = new Gson().fromJson(info, StockOrder.class);
        return  stockInfo;
    }

    @Override
    public void onAppEvent(AppEvent event) {
        super.onAppEvent(event);
        // Event code 4 reruns the onResume reload, including its host checks.
        if (event.getCode() == 4){
            onResume();
        }
    }


    /**
     * detailItems may be the list taken from the last ResultList, so that list is emptied in
     * place.
     */
    private void clearList() {
        if (detailAdapter != null) {
            detailAdapter.clearItems();
        }
        detailItems.clear();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(com.sellalia.common.base.MessageEvent event) {
        int type = event.getWhat();
        int subType = event.getArg1();
        int what = event.getArg3();
        Object params = event.getObj();

        // Repacks the event for processMessage: arg1 becomes msg.what, and arg3 becomes both
        // msg.arg1 and msg.arg2.
        Message msg = new Message();
        msg.arg1 = what;
        msg.arg2 = event.getArg3();
        msg.obj = params;
        msg.what = subType;

        Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + subType + "," + what + "]");

        // Only type 0 events pass, and then only when arg3 is 14, or when arg3 is 10 and arg2 is
        // 145.
        if (type == 0) {
            if (((event.getArg2() == 145 ? 1 : 0) & (what == 10 ? 1 : 0)) != 0
                    || what == 14) {
                processMessage(msg);
            }
        }
    }

    /**
     * Codes 1 to 11 map to direction labels; 0 and any other code give the unknown label.
     */
    private String getDirectionText(byte code) {
        String direction = "未知";
        switch (code) {
            case 0:
                direction = "未知";
                break;
            case 1:
                direction = "多换";
                break;
            case 2:
                direction = "多开";
                break;
            case 3:
                direction = "多平";
                break;
            case 4:
                direction = "换手";
                break;
            case 5:
                direction = "开仓";
                break;
            case 6:
                direction = "空换";
                break;
            case 7:
                direction = "空开";
                break;
            case 8:
                direction = "空平";
                break;
            case 9:
                direction = "平仓";
                break;
            case 10:
                direction = "双开";
                break;
            case 11:
                direction = "双平";
                break;
            default:
                direction = "未知";
                break;
        }

        return direction;
    }
}
