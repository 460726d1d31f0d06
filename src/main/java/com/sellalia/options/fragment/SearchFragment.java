/*
 * Search screen for picking a contract. Each edit in the field sends a code request through the
 * app's quote network with this fragment's handler. Replies with what 100 and arg1 11 fill
 * historyItems, which is the one list drawn below the field; it holds search results, or the saved
 * history under "add_history" when a reply has no results. Tapping a row's code or name adds it to
 * the front of the history, stores it as JSON under "hyinfo", sets result 989 and finishes the
 * activity. A row's button adds or removes it from app3.mZxStockInfos by name and sends the new
 * list in a status request.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.KeyboardUtil;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = SearchFragment.class.getSimpleName();

    RelativeLayout rootLayout;

    private LinearLayout existedLayout;
    private EditText searchEdit;
    private ImageView searchIcon;
    /**
     * App keyboard bound to searchEdit; the system keyboard is hidden in favour of it.
     */
    private KeyboardUtil searchPopup;
    private ImageView clearButton;
    private TextView clearHistoryView;
    private LinearLayout historyList;
    /**
     * Rows currently drawn, either search results or saved history; ItemClickListener indexes into
     * this list.
     */
    private List<StockInfo> historyItems = new ArrayList<>();
    /**
     * Assigned in initData; refreshHistoryView, the text watcher and toggleFavorite all read it.
     */
    private QlMobileApp app3;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_search;
    }

    @Override
    public void initViews() {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_rootview);
        searchIcon = (ImageView) rootView.findViewById(R.id.img_serch);
        searchEdit = (EditText) rootView.findViewById(R.id.edt_search);
        clearButton = (ImageView) rootView.findViewById(R.id.img_clear);
        historyList = (LinearLayout) rootView.findViewById(R.id.lv_item);
        clearHistoryView = (TextView) rootView.findViewById(R.id.tv_clearhistory);
        existedLayout = (LinearLayout) rootView.findViewById(R.id.existed_view);
        searchPopup = new KeyboardUtil(getActivity(), searchEdit);
        searchPopup.hideSystemKeyboard();
        searchPopup.showKeyboard();
        searchEdit.setCursorVisible(true);
        searchEdit.setLongClickable(false);
        searchPopup.showKeyboard();
        // Each touch on the field shows the app keyboard, creating it again if it was cleared.
        // Returning false lets the EditText still handle the touch and place the cursor.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchPopup == null) {
                    searchPopup = new KeyboardUtil(getActivity(), searchEdit);
                    searchPopup.hideSystemKeyboard();
                    searchPopup.showKeyboard();
                } else {
                    searchPopup.showKeyboard();
                }
                return false;
            }
        });
        searchPopup.setKeyboardListener(new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardAction() {

            }
        });

        searchIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        clearHistoryView.setOnClickListener(this);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has text.
                if ("".equals(s.toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                // The static query code type is set to 2 before each request. Every change,
                // including clearing to "", sends a new request.
                QlMobileApp.queryCodeType = 2;
                app3.mHqNet.setHandler(handler);
                QuoteRequests.sendCodeRequest(app3.mHqNet, s.toString(), TradeCodes.retryCodes);

            }
        });
    }

    @Override
    public void initData() {
        // loadHistory gives an empty list when nothing is stored, and the clear-history link is
        // shown only when stored history has entries.
        historyItems = loadHistory().items;
        if (historyItems != null && historyItems.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        }
        // app3 must be set before refreshHistoryView, which reads app3.mZxStockInfos to choose
        // each row's icon.
        app3 = QlMobileApp.getInstance();
        refreshHistoryView();

        // Touching the list hides the app keyboard; returning false lets row clicks still go
        // through.
        historyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchPopup.hideKeyboard();
                return false;
            }
        });
    }

    private class ItemClickListener implements View.OnClickListener {

        /**
         * The row index and favourite flag are captured when the rows are drawn; any redraw
         * replaces these listeners with new ones.
         */
        private int position;
        private boolean favorite;

        private ItemClickListener(int position, boolean favorite) {
            this.position = position;
            this.favorite = favorite;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tapping the code or the name both add the row to history and open it; the button
                // only toggles the favourite state.
                case R.id.code:
                case R.id.name:
                    addHistory(historyItems.get(position));
                    openStock(position, 2);
                    break;
                case R.id.btn_operator:
                    toggleFavorite(favorite,historyItems.get(position));
                    break;
            }
        }
    }

    private class HistoryViewHolder {
        TextView codeView;
        TextView nameView;
        ImageButton operatorButton;
    }

    private void refreshHistoryView() {
        // All row views are rebuilt from historyItems on every call. The single-item branch draws
        // index 0 exactly as the loop below would.
        if (historyItems == null || historyItems.size() == 0) {
            historyList.removeAllViews();
            return;
        }
        if (historyItems.size() == 1) {
            historyList.removeAllViews();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.ql_item_search_list_item, null);
            HistoryViewHolder holder = new HistoryViewHolder();
            holder.codeView = (TextView) view.findViewById(R.id.code);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.operatorButton = (ImageButton) view.findViewById(R.id.btn_operator);
            holder.codeView.setText(historyItems.get(0).code);
            holder.nameView.setText(historyItems.get(0).name);

            // A row counts as a favourite when any entry in app3.mZxStockInfos has the same name;
            // favourites get the minus icon and others the plus icon.
            boolean isFavorite = false;
            for (StockOrder stockOrder : app3.mZxStockInfos) {
                if (TextUtils.equals(stockOrder.name, historyItems.get(0).name)) {
                    isFavorite = true;
                    break;
                }
            }
            if (isFavorite) {
                holder.operatorButton.setImageResource(R.mipmap.sh_trade_sub);
            } else {
                holder.operatorButton.setImageResource(R.mipmap.sh_trade_plus);
            }
            historyList.addView(view);
            ItemClickListener clickListener = new ItemClickListener(0, isFavorite);
            holder.codeView.setOnClickListener(clickListener);
            holder.nameView.setOnClickListener(clickListener);
            holder.operatorButton.setOnClickListener(clickListener);
        } else {
            historyList.removeAllViews();
            for (int i = 0; i < historyItems.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.ql_item_search_list_item, null);
                HistoryViewHolder holder = new HistoryViewHolder();
                holder.codeView = (TextView) view.findViewById(R.id.code);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.operatorButton = (ImageButton) view.findViewById(R.id.btn_operator);
                holder.codeView.setText(historyItems.get(i).code);
                holder.nameView.setText(historyItems.get(i).name);

                boolean isFavorite = false;
                for (StockOrder stockOrder : app3.mZxStockInfos) {
                    if (TextUtils.equals(stockOrder.name, historyItems.get(i).name)) {
                        isFavorite = true;
                        break;
                    }
                }
                if (isFavorite) {
                    holder.operatorButton.setImageResource(R.mipmap.sh_trade_sub);
                } else {
                    holder.operatorButton.setImageResource(R.mipmap.sh_trade_plus);
                }
                historyList.addView(view);
                ItemClickListener clickListener = new ItemClickListener(i, isFavorite);
                holder.codeView.setOnClickListener(clickListener);
                holder.nameView.setOnClickListener(clickListener);
                holder.operatorButton.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                // A non-empty result list is shown with the clear-history link hidden, since these
                // rows are search results. An empty one falls back to stored history, with the
                // link shown only if that history has entries. A null state changes nothing.
                if (msg.arg1 == 11) {
                    SelectionState selectionState = (SelectionState) msg.obj;
                    if (selectionState != null) {
                        List<StockInfo> items = selectionState.items;
                        if (items != null && items.size() != 0) {
                            setHistory(items);
                            clearHistoryView.setVisibility(View.GONE);
                            break;
                        } else {
                            SelectionState state = loadHistory();
                            List<StockInfo> history = state.items;
                            if (history != null && history.size() != 0) {
                                setHistory(history);
                                clearHistoryView.setVisibility(View.VISIBLE);
                            } else {
                                setHistory(new ArrayList<StockInfo>());
                                clearHistoryView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the field empties the drawn list but leaves stored history untouched;
            // setText("") also fires the text watcher, which sends a new empty-code request.
            case R.id.img_clear:
                searchEdit.setText("");
                historyItems.clear();
                refreshHistoryView();
                clearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_clearhistory:
                // Clearing history empties both the drawn rows and the stored copy.
                clearHistoryView.setVisibility(View.GONE);
                historyItems.clear();
                refreshHistoryView();
                clearHistory();
                break;
        }
    }

    private void setHistory(List<StockInfo> result) {
        historyItems.clear();
        // The new rows are copied into the current list object rather than replacing it.
        historyItems.addAll(result);
        refreshHistoryView();
    }

    private void openStock(int position, int type) {
        StockOrder zxInfo = new StockOrder();
        StockInfo stockInfo = new StockInfo();
        stockInfo = historyItems.get(position);
        zxInfo.code = stockInfo.code;
        zxInfo.market = stockInfo.market;
        zxInfo.name = stockInfo.name;
        // optionType 0 gives remark "C", and any other value gives "P".
        zxInfo.remark = stockInfo.optionType == 0 ? "C" : "P";
        zxInfo.type = stockInfo.type;
        SpUtils spSpUtils = SpUtils.getInstance(getContext());
        // The chosen contract is stored under "hyinfo" before result 989 is set and the activity
        // is finished.
        spSpUtils.putString("hyinfo", new Gson().toJson(zxInfo));
        getActivity().setResult(989);
        getActivity().finish();
    }

    public void toggleFavorite(boolean isFavorite, StockInfo stockInfo) {
        Logger.info(TAG, "是否已加入自选:" + isFavorite);
        if (stockInfo == null) return;
        // Removing deletes only the first entry whose name matches; adding builds a new entry from
        // the row's name, market and code.
        if (isFavorite) {
            for (StockOrder stockOrder : app3.mZxStockInfos) {
                if (TextUtils.equals(stockOrder.name, stockInfo.name)) {
                    app3.mZxStockInfos.remove(stockOrder);
                    break;
                }
            }
        } else {
            StockOrder stockOrder = new StockOrder();
            stockOrder.name = stockInfo.name;
            stockOrder.market = stockInfo.market;
            stockOrder.code = stockInfo.code;
            app3.mZxStockInfos.add(stockOrder);
        }
        VersionInfo versionInfo = new VersionInfo();
        // The current favourite list from getZxCodeList is sent in appName, as "" when it is
        // empty.
        versionInfo.appName = app3.getZxCodeList();
        if (TextUtils.isEmpty(versionInfo.appName)) {
            versionInfo.appName = "";
        }
        QuoteRequests.sendStatusRequest(app3.mHqNet, versionInfo);
        // A visible clear-history link means history is on screen, so it is reloaded and redrawn
        // at once. Otherwise the current search text is sent again, and its reply redraws the
        // results with updated icons.
        if (clearHistoryView.isShown()) {
            historyItems = loadHistory().items;
            refreshHistoryView();
        } else {
            QuoteRequests.sendCodeRequest(app3.mHqNet, searchEdit.getText().toString(), TradeCodes.retryCodes);
        }
    }

    private void addHistory(StockInfo stockInfo) {
        SelectionState state = loadHistory();
        List<StockInfo> list = state.items;
        // A name already in history causes an early return, so an existing entry is neither
        // duplicated nor moved to the front.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).name.equals(stockInfo.name)) {
                return;
            }
        }
        List<StockInfo> olderItems = new ArrayList<>();
        olderItems.addAll(list);
        list.clear();
        // The new item goes first and older items follow in order; the list is then cut to 20,
        // e.g. 20 stored plus 1 new gives 21, and the oldest is dropped.
        list.add(stockInfo);
        if (olderItems.size() > 0) {
            for (int i = 0; i < olderItems.size(); i++) {
                list.add(olderItems.get(i));
            }
        }
        while (list.size() > 20) {
            list.remove(list.size() - 1);
        }
        state.items = list;
        SpUtils spUtils = SpUtils.getInstance(getContext());
        String json = new Gson().toJson(state);
        spUtils.putString("add_history", json);
    }

    private SelectionState loadHistory() {
        SpUtils spUtils = SpUtils.getInstance(getContext());
        String sj = spUtils.getString("add_history");
        SelectionState state;
        // A missing or empty stored string gives a fresh state with an empty list; anything else
        // is parsed with Gson.
        if (sj == null || "".equals(sj)) {
            state = new SelectionState();
            state.items = new ArrayList<StockInfo>();
        } else {
            Gson gson = new Gson();
            state = gson.fromJson(sj, SelectionState.class);
        }
        return state;
    }

    private void clearHistory() {
        SelectionState state = loadHistory();
        List<StockInfo> list = state.items;
        // Only the item list is emptied; any other fields of the stored state are written back
        // unchanged.
        list.clear();
        SpUtils spUtils = SpUtils.getInstance(getContext());
        Gson gson = new Gson();
        String json = gson.toJson(state);
        spUtils.putString("add_history", json);
    }
}
