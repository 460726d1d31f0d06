/*
 * Shows a futures account's balance header and a selectable list of position records, driven by
 * FundQueryPresenter through the OrderPlaceView callbacks. initViews collects six header TextViews
 * and the loading views; initData then creates the presenter, asks it for funds and builds the
 * list adapter. While the fragment is visible, onResume and onHiddenChanged register the presenter
 * and query the account, and pausing or hiding unregisters it. Results come back through
 * showLoading, hideLoading, showError, showBalances and showOrders. Tapping a row highlights that
 * record and posts its code on the default EventBus.
 */
package com.sellalia.futures.trade.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.futures.trade.model.AuthToken;
import com.sellalia.futures.trade.presenter.FundQueryPresenter;
import com.sellalia.futures.trade.view.OrderPlaceView;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 期货交易--持仓查询
 */
public class FuturesPositionFragment extends BaseFragment implements OrderPlaceView {
    private static final String TAG = "FuturesPositionFragment";

    private ListView listView;
    private RelativeLayout bufferLayout;

    private ProgressBar progressBar;
    private TextView tipText;
    private Button retryButton;

    /**
     * Holds the six header TextViews in tv_filed1 to tv_filed6 order; showBalances writes into
     * them by index.
     */
    private List<TextView> filedViews = new ArrayList<>();
    private List<Integer> filedExtras = new ArrayList<>();

    private TypedListAdapter<FuturesRecord> positionAdapter = null;

    private FundQueryPresenter presenter = null;
    /**
     * Adapter index of the highlighted record, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_futures_position;
    }

    @Override
    public void initViews() {
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed1));
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed2));
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed3));
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed4));
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed5));
        filedViews.add((TextView) rootView.findViewById(R.id.tv_filed6));

        View groupLayout = rootView.findViewById(R.id.ll_group);
        groupLayout.setBackgroundResource(R.color.ql_divider);
        listView = (ListView) rootView.findViewById(R.id.listview);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        tipText = (TextView) rootView.findViewById(R.id.tv_tip);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
    }

    @Override
    public void initData() {
        presenter = new FundQueryPresenter(this);
        presenter.queryFunds();
        // initAdapter uses listView, so initViews must have run before initData.
        initAdapter();
    }

    private void initAdapter() {
        positionAdapter = new TypedListAdapter<FuturesRecord>(context, R.layout.ql_item_listview_futures_position) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, FuturesRecord item) {
                // Each row has six cells filled by position from item.values, so values needs at
                // least six entries; a null or empty entry shows as blank text.
                List<TextView> fields = new ArrayList<>();
                fields.add((TextView) holder.findView(R.id.tv_filed1));
                fields.add((TextView) holder.findView(R.id.tv_filed2));
                fields.add((TextView) holder.findView(R.id.tv_filed3));
                fields.add((TextView) holder.findView(R.id.tv_filed4));
                fields.add((TextView) holder.findView(R.id.tv_filed5));
                fields.add((TextView) holder.findView(R.id.tv_filed6));

                int index = 0;
                for (TextView field : fields) {
                    String text = item.values.get(index);
                    if (TextUtils.isEmpty(text)) {
                        text = "";
                    }
                    field.setText(text);
                    index++;
                }

                View groupLayout = holder.findView(R.id.ll_group);
                // Selected rows get bg_red, and all others get color 0, which is fully
                // transparent, so a recycled row loses any earlier highlight.
                groupLayout.setBackgroundColor(item.selected ? getActivity().getResources().getColor(R.color.bg_red) : 0);
            }
        };

        listView.setAdapter(positionAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Logger.debug(TAG, "click position:" + position);

            // The tapped record is marked before the old one is cleared; for example, moving from
            // row 2 to row 5 selects record 5, unselects record 2 and stores 5.
            FuturesRecord record = positionAdapter.getItem(position);
            record.selected = true;

            if (selectedPosition != -1) {
                // selectedPosition is a list index, so showOrders resets it whenever the items
                // are replaced.
                FuturesRecord lastSelectedItem = positionAdapter.getItem(selectedPosition);
                lastSelectedItem.selected = false;
            }

            selectedPosition = position;

            // Rebinds the visible rows so both the new and the old highlight repaint.
            positionAdapter.notifyDataSetChanged();
            // Other EventBus subscribers receive the tapped record's code wrapped in an AuthToken.
            EventBus.getDefault().post(new AuthToken(record.code));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // onResume also fires while the fragment is hidden among siblings, so it registers and
        // queries only when visible; changes in hidden state go through onHiddenChanged.
        if (!isHidden()) {
            presenter.register();
            presenter.queryAccount();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            presenter.register();
            presenter.queryAccount();
        } else {
            presenter.unregister();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register calls in onResume and onHiddenChanged.
        presenter.unregister();
    }

    @Override
    public void processMessage(Message message) {

    }

    //---------------------------------------------------------------------

    @Override
    public void showLoading() {
        // Swaps the list for the buffer area, with only the progress bar showing inside it.
        listView.setVisibility(View.GONE);
        bufferLayout.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        listView.setVisibility(View.VISIBLE);
        // The progress, tip and retry views keep their visibility here; showLoading resets them on
        // the next load.
        bufferLayout.setVisibility(View.GONE);
    }

    @Override
    public void showError(String msg) {
        progressBar.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(msg);

        retryButton.setVisibility(View.VISIBLE);
        // Each error installs a new listener in place of the last one, and retry runs
        // queryAccount, not queryFunds.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.queryAccount();
            }
        });
    }

    @Override
    public void showBalances(List<String> dataList, List<Integer> extraList) {
        // A null or empty list leaves the header as it was.
        if (dataList == null || dataList.size() == 0) return;
        int index = 0;

        for (String text : dataList) {
            // Entry i goes to header view i, so dataList can hold at most six entries.
            TextView textView = filedViews.get(index);
            textView.setText(text);
            index++;
        }

        filedExtras = extraList;
    }

    @Override
    public void showOrders(List<FuturesRecord> futuresRecordList) {
        positionAdapter.replaceItems(futuresRecordList);
        selectedPosition = -1;
    }
}
