/*
 * Drives a screen for locking and unlocking held securities, switched between the two modes by a
 * radio tab. The presenter feeds holdings into the list through showAccounts, which also selects
 * the first one. Picking a row fills the form, and the step buttons move the quantity by 10000.
 * Perform validates the quantity and either shows a confirmation dialog or calls
 * presenter.queryAccountByCode directly. The visibility callbacks register the presenter, and it
 * is unregistered when the page becomes invisible or pauses, so callbacks such as showWarning and
 * showNotice update the form only while it is shown.
 */
package com.sellalia.options.qqtrade.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.bean.HoldingBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.options.qqtrade.presenter.QqAccountPresenter;
import com.sellalia.options.qqtrade.view.QqAccountView;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁定解锁页面
 */
public class LockUnlockFragment extends BaseLazyFragment implements View.OnClickListener
        , RadioGroup.OnCheckedChangeListener, QqAccountView{
    private static final String TAG = "LockUnlockFragment";


    /**
     * True means lock mode and false means unlock mode. It decides the labels, which count field
     * (lockableCount or unlockableCount) is shown and used as the cap, and the flag passed to the
     * presenter.
     */
    private boolean isLockMode = true;
    private boolean isFirstVisible = true;
    private RadioGroup rgTab;
    private TextView tvTitle;

    private TextView tvName;
    private TextView tvType;

    private EditText etNum;
    private Button btnPerform;

    private ListView listView;
    private ImageView ivRefresh;

    private TypedListAdapter<HoldingBean> adapter;
    /**
     * The holding shown in the form. It stays null until a row is clicked or showAccounts delivers
     * a non-empty list, and showWarning overwrites its count for the current mode.
     */
    private HoldingBean selectedItem = null;

    private TextView etSecurityCode;
    private TextView etSecurityName;
    private TextView etAvailable;
    private EditText etQuantity;
    private Button btnSubDelete;
    private Button btnSubAdd;

    private List<StockInfo> stockInfoList;
    private QqAccountPresenter presenter = null;

    private OrderConfirmDialog.ConfirmListener emptyConfirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
        }
    };

    //可锁数量
    private TextView tvAvailableLabel;
    //锁定数量
    private TextView tvLockCountLabel;

    @Override
    public void initView() {
        rgTab = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        tvType = (TextView) rootView.findViewById(R.id.tv_type);
        etNum = (EditText) rootView.findViewById(R.id.et_num);
        btnPerform = (Button) rootView.findViewById(R.id.btn_perform);
        listView = (ListView) rootView.findViewById(R.id.listview);
        ivRefresh = (ImageView) rootView.findViewById(R.id.iv_refresh);
        btnSubDelete = (Button) rootView.findViewById(R.id.btn_sub_delete);
        btnSubAdd = (Button) rootView.findViewById(R.id.btn_sub_add);


        etSecurityCode = (TextView) rootView.findViewById(R.id.et_zqdm);
        etSecurityName = (TextView) rootView.findViewById(R.id.et_zqmc);
        etAvailable = (TextView) rootView.findViewById(R.id.et_kssl);
        etQuantity = (EditText) rootView.findViewById(R.id.et_sdsl);
        tvAvailableLabel = (TextView) rootView.findViewById(R.id.tv_kssl);
        tvLockCountLabel = (TextView) rootView.findViewById(R.id.tv_sdsl);

        // initBase creates the presenter and checks the first tab before setListeners attaches the
        // change listener, so that initial check does not call queryAccount and isLockMode keeps
        // its default of true.
        initBase();
        setListeners();
    }

    @Override
    public void onFirstUserVisible() {
        Logger.debug(TAG,"---onFirstUserVisible---");
        // Registration happens on every visible event, but data is loaded only once trade login
        // has succeeded.
        presenter.register();
        if(app.isTradeLogin){
            presenter.loadData();
        }
    }
    @Override
    public void onUserVisible() {
        Logger.debug(TAG,"---onUserVisible---");
        presenter.register();
        if(app.isTradeLogin){
            presenter.loadData();
        }
    }

    @Override
    public void onUserInvisible() {
        super.onUserInvisible();
        // Pairs with the register call in the visibility callbacks.
        presenter.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unregister();
    }

    protected void initBase(){
        presenter = new QqAccountPresenter(this);

        tvTitle.setText("锁定解锁");
        ivRefresh.setVisibility(View.VISIBLE);
        View fistChild = rgTab.getChildAt(0);
        if(fistChild instanceof RadioButton){
            ((RadioButton) fistChild).setChecked(true);
        }
        setupAdapter();
        stockInfoList = new ArrayList<>();
    }

    protected void setListeners() {
        rgTab.setOnCheckedChangeListener(this);
        btnPerform.setOnClickListener(this);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        btnSubDelete.setOnClickListener(this);
        btnSubAdd.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rbtn_1 counts as unlock mode.
        isLockMode = (checkedId == R.id.rbtn_1);
        tvAvailableLabel.setText(isLockMode?"可锁数量":"可解数量");
        tvLockCountLabel.setText(isLockMode?"锁定数量":"解锁数量");
        btnPerform.setText(isLockMode?"锁定":"解锁");
        // The form keeps the old selection until the presenter answers for the new mode.
        presenter.queryAccount(isLockMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: empty, leading zero, parse, then zero. Plain "0" is caught by the
        // leading-zero check, so the zero check is reached only by input such as "-0" or "+0",
        // which parse to 0 without starting with "0".
        if (R.id.btn_perform == id) {
            final String quantity = etQuantity.getText().toString().trim();
            if (TextUtils.isEmpty(quantity)) {
                showToast(isLockMode?"请输入锁定量":"请输入解锁量");
                return;
            }
            if (quantity.startsWith("0")) {
                showToast("请输入正确的数字");
                return;
            }
            // Text beyond int range, such as "9999999999", or non-numeric text is rejected with a
            // message. A negative value like "-5" passes all the checks and goes on to
            // placeOrder.
            Integer parsedQuantity = typedQuantity(quantity);
            if (parsedQuantity == null) {
                return;
            }
            if (parsedQuantity == 0) {
                showToast(isLockMode?"锁定数量不能为0":"解锁数量不能为0");
                return;
            }
            // The trimmed text, not the parsed number, is sent, so "+5" appears as "+5" in the
            // confirmation lines.
            placeOrder(quantity);
        } else if ( R.id.tv_back == id ){
            getActivity().finish();
        } else if ( R.id.iv_refresh == id ){
            // Without trade login the refresh icon neither spins nor queries; showWarning clears
            // the spin once an answer arrives.
            if (!app.isTradeLogin) {
                return;
            }
            Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            if (operatingAnim != null) {
                ivRefresh.startAnimation(operatingAnim);
            }
            presenter.queryAccount(isLockMode);
        } else if (R.id.btn_sub_delete == id){
            // The minus button works only with a non-empty field and a selected holding. It
            // subtracts 10000 and floors the result at 0, so 25000 becomes 15000 and 4000 becomes
            // 0.
            if (!TextUtils.isEmpty(etQuantity.getText().toString().trim())
                    && etQuantity.getText().toString().trim().length() > 0) {
                if(selectedItem == null) return;
                Integer typed = typedQuantity(etQuantity.getText().toString().trim());
                if (typed == null) return;
                int sl = typed;
                sl -= 10000;
                if (sl <= 0) sl = 0;
                etQuantity.setText(sl + "");
                etQuantity.setSelection(etQuantity.getText().toString().trim().length());
            }
        } else if (R.id.btn_sub_add == id){
            if (!TextUtils.isEmpty(etQuantity.getText().toString().trim())
                    && etQuantity.getText().toString().trim().length() > 0) {
                if(selectedItem == null) return;
                Integer typed = typedQuantity(etQuantity.getText().toString().trim());
                if (typed == null) return;
                int sl = typed;
                sl += 10000;
                // The cap is parsed from the selected holding's count string for the current mode.
                // For example, 95000 plus 10000 gives 105000, which is cut to a cap of 100000.
                int max = Integer.parseInt(isLockMode?selectedItem.lockableCount:selectedItem.unlockableCount);
                if (sl >= max){
                    sl = max;
                }
                etQuantity.setText(sl + "");
                etQuantity.setSelection(etQuantity.getText().toString().trim().length());
            }
        }
    }

    /** The typed quantity, or null after a message when it is not a number within int range. */
    private Integer typedQuantity(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            showToast("请输入正确的数字");
            return null;
        }
    }

    /**
     * Builds the confirmation lines, then submits through presenter.queryAccountByCode, either on
     * confirm or at once when confirmation is switched off.
     */
    private void placeOrder(final String quantity) {
        final List<String> orderContent = new ArrayList<>();
        Bundle bundle = new Bundle();
        String orderName = null;
        String orderType = null;
        if (isLockMode){
            orderName = "锁定";
            orderType = "操作类别:锁定";
        }else {
            orderName = "解锁";
            orderType = "操作类别:解锁";
        }
        // Without a selection nothing is shown or submitted.
        if(selectedItem == null) return;
        bundle.putString("order_name", orderName);
        orderContent.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        // When the holding has no shareholder account, the account info's name for the holding's
        // market is shown instead.
        orderContent.add("股东账号：" + (TextUtils.isEmpty(selectedItem.stockAccount)? app.qqAccountInfo.findUniqueName(selectedItem.market) :selectedItem.stockAccount));
        orderContent.add("证券代码：" + selectedItem.code + " (" + selectedItem.name + ")");
        orderContent.add(orderType);
        orderContent.add("委托数量：" + quantity);
        bundle.putStringArrayList("order_content", (ArrayList<String>) orderContent);

        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The quantity is captured when the dialog is built, but isLockMode is read when
                // confirm is pressed, so switching tabs while the dialog is open changes the mode
                // that is sent.
                presenter.queryAccountByCode(quantity,isLockMode);
            }
        });
        // Confirmation is on unless the preference has been stored as false.
        if (app.spUtils.getBoolean("is_order_confirm", true)) {
            //确认下单
            dialog.show(getChildFragmentManager(), "orderConfirmDialog");
        } else {
            presenter.queryAccountByCode(quantity,isLockMode);
        }
    }

    /**
     * 初始化列表适配器
     */
    private void setupAdapter() {
        // Empty name, code or count fields show as blank. Market 1 is labelled Shanghai and any
        // other value Shenzhen; tv_locked shows the unlockable count and tv_lock the lockable
        // count.
        adapter = new TypedListAdapter<HoldingBean>(getActivity(), R.layout.ql_item_listview_lockunlock) {
            @Override
            protected void bindViewHolder(AdapterViewHolder helper, HoldingBean item) {
                helper.setText(R.id.tv_name, TextUtils.isEmpty(item.name) ? "" : item.name);
                helper.setText(R.id.tv_zqdm, TextUtils.isEmpty(item.code) ? "" : item.code);
                helper.setText(R.id.tv_locked, TextUtils.isEmpty(item.unlockableCount) ? "" : item.unlockableCount);
                helper.setText(R.id.tv_lock, TextUtils.isEmpty(item.lockableCount) ? "" : item.lockableCount);
                helper.setText(R.id.tv_market, item.market == 1 ? "上海" : "深圳");
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * listView条目点击动作，显示点击的哪一个item
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click replaces the selection and refills the form, which resets the quantity.
            selectedItem = adapter.getItem(position);
            loadContent();
        }
    };

    /**
     * 加载selectedItem价值内容
     */
    private void loadContent() {
        Logger.debug(TAG, "loadContent");
        if(selectedItem == null) return;
        Logger.debug(TAG, "loadContent11111111111");
        etSecurityCode.setText(selectedItem.code);
        etSecurityName.setText(selectedItem.name);
        // The available figure follows the mode at the time the form is loaded.
        etAvailable.setText(""+(isLockMode?selectedItem.lockableCount:selectedItem.unlockableCount));
        // Resetting to "0" means perform now reports an invalid number until the user edits the
        // field, while plus steps from 0 to 10000.
        etQuantity.setText("0");
        // Keeps the cursor at the end of the text after it is reset.
        etQuantity.setSelection(etQuantity.getText().toString().trim().length());

    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_lockunlock;
    }

    @Override
    public void showNotice(String no) {
        // After a successful order, both the holdings list and the count for the current mode are
        // reloaded.
        showToast("委托成功！委托编号：" + no);
        presenter.loadData();
        presenter.queryAccount(isLockMode);
    }

    @Override
    public void showCodeInfo(String msg) {
        showMessage(msg);
    }

    /**
     * Gives the presenter the holding in the form, or null when nothing is selected.
     */
    @Override
    public HoldingBean getAccount() {
        return selectedItem;
    }

    @Override
    public void showAccounts(List<HoldingBean> list) {
        // A null or empty result leaves the list, the selection and the form as they were.
        if (list == null || list.size() == 0){
            return;
        }
        adapter.replaceItems(list);
        // The first holding is auto-selected, which replaces any earlier selection after each
        // reload.
        selectedItem = list.get(0);
        loadContent();
    }

    @Override
    public void showWarning(String content) {
        // The text is stored as the selected holding's count for the current mode, so later
        // plus-button caps and reloads of the form use this value.
        if(isLockMode){
            selectedItem.lockableCount = content;
        } else {
            selectedItem.unlockableCount = content;
        }
        etAvailable.setText(content);
        ivRefresh.clearAnimation();
    }
}
