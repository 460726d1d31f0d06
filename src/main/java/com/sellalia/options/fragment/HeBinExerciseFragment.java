/*
 * Runs a two-tab screen for submitting a combined exercise of two option contracts. The first tab
 * lists positions and the second lists positions that can be paired with the chosen one. The child
 * fragments call setPrimaryContract first and then setPairedContract; these fill the call and put
 * name fields and send requests through app.mTradeqqNet with this fragment's handler. Replies
 * return through processMessage, either directly or via onEvent, and update contract prices,
 * update the exercisable-count hint or show the entrust number. The OK button parses the quantity
 * and shows a confirmation dialog, and only confirming it sends the exercise request built from
 * both contracts.
 */
package com.sellalia.options.fragment;

import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.DetailItem;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.RangeItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;


import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HeBinExerciseFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HeBinExerciseFragment";
    //游标初始位置
    private int cursorOffset = 0;
    //水平滚动条滑块宽度
    private int cursorWidthDp = 60;
    //当前选择的
    private int currentTab = -1;
    /**
     * 游标对象
     */
    private ImageView cursorView;
    /**
     * Holds one RadioButton per title whose id equals its index, so a checkedId is also an index
     * into fragments and tabTitles.
     */
    private RadioGroup tabGroup;
    private String[] tabTitles;
    //单个Tab的宽度
    private int tabWidth = 0;
    //tab对应的fragment对象的集合
    private List<BaseFragment> fragments;

    //认购
    private EditText callNameEdit;
    //认沽
    private EditText putNameEdit;
    private EditText quantityEdit;
    private Button btnOk;

    private StockList tradeMenu;
    private int brokerCode;
    /**
     * The position chosen first. Setting it clears pairedContract, and while it is null the
     * matching tab refuses to open.
     */
    private QueryRow primaryContract;
    /**
     * The second leg, picked from the matching tab. Each leg stores the other's code in pairedCode
     * before verification.
     */
    private QueryRow pairedContract;

    @Override
    public void initViews() {
        callNameEdit = rootView.findViewById(R.id.et_rengouhyname);
        putNameEdit = rootView.findViewById(R.id.et_renguhyname);
        quantityEdit = rootView.findViewById(R.id.et_kxqnum);
        btnOk = rootView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        tabGroup = rootView.findViewById(R.id.rl_tab);
        //获取菜单
        if (app.mTMenu.items.size() <= 0) {
            // When the in-memory menu has no items, the menu is rebuilt from JSON kept in
            // preferences under txbj_menu.
            String menu = app.spUtils.getString("txbj_menu");//获取json
            tradeMenu = new Gson().fromJson(menu, StockList.class);
        } else {
            tradeMenu = app.mTMenu;
        }
    }

    @Override
    public void initData() {
        // Read from the ini section login, key qsdm, defaulting to 0.
        brokerCode = app.getMIniFile().getInt("login", "qsdm", 0);
        ColorStateList colorStateList = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        tabTitles = new String[]{"持仓", "可匹配行权持仓"};
        int radioCount = tabTitles.length;
        for (int i = 0; i < radioCount; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(colorStateList);
            radioButton.setTextSize(18);
            // Each button gets an equal share of the screen width, e.g. 1080 px over two titles
            // gives 540 px, the same width initCursor uses to centre the cursor.
            tabGroup.addView(radioButton, screenWidth / radioCount, RadioGroup.LayoutParams.MATCH_PARENT);
        }
        // Order matters. fragments must exist before the first check, and initCursor must set
        // cursorOffset before the TabChangeListener is created, because the listener computes
        // cursorStep once when it is constructed.
        initFragments();
        initCursor();
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        // Checking the first button fires TabChangeListener with id 0 while currentTab is still
        // -1, which adds and shows the positions fragment.
        View view = tabGroup.getChildAt(0);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_hebinexercise;
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Only what 100 is handled; arg1, and for some replies arg2, tells which request the reply
        // answers.
        if (msg.what == 100) {
            if (msg.arg1 == 3) {
                if (msg.obj instanceof RecordTable2) {
                    RecordTable2 table2 = (RecordTable2) msg.obj;
                    String entrustNo = table2.getString(193);
                    Toast.makeText(context, "委托成功！委托编号：" + entrustNo, Toast.LENGTH_LONG).show();
                }
                //2秒后刷新持仓列表
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // The wait runs on a new thread so the handler is not blocked; the tab
                            // is read after the wait, so the refresh goes to whichever tab is
                            // current by then.
                            Thread.sleep(2000);
                            BaseFragment baseFragment = fragments.get(currentTab);
                            if (baseFragment instanceof HeBinExercisePositionFragment) {
                                HeBinExercisePositionFragment positionFragment = (HeBinExercisePositionFragment) baseFragment;
                                positionFragment.queryPositions();//查询持仓
                            } else if (baseFragment instanceof HeBinPiPeiExercisePositionFragment) {
                                HeBinPiPeiExercisePositionFragment pipeiPositionFragment = (HeBinPiPeiExercisePositionFragment) baseFragment;
                                pipeiPositionFragment.queryPositions();//查询可匹配行权持仓
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (msg.arg1 == 213) {
                // Reply 213 carries the entrust number as a plain String rather than a table, but
                // otherwise follows reply 3.
                String entrustNo = "";
                if (msg.obj instanceof String) {
                    entrustNo = (String) msg.obj;
                    Toast.makeText(context, "委托成功！委托编号：" + entrustNo, Toast.LENGTH_LONG).show();
                }
                //2秒后刷新持仓列表
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            BaseFragment baseFragment = fragments.get(currentTab);
                            if (baseFragment instanceof HeBinExercisePositionFragment) {
                                HeBinExercisePositionFragment positionFragment = (HeBinExercisePositionFragment) baseFragment;
                                positionFragment.queryPositions();//查询持仓
                            } else if (baseFragment instanceof HeBinPiPeiExercisePositionFragment) {
                                HeBinPiPeiExercisePositionFragment pipeiPositionFragment = (HeBinPiPeiExercisePositionFragment) baseFragment;
                                pipeiPositionFragment.queryPositions();//查询可匹配行权持仓
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (msg.arg1 == 252) {
                // Reply to requestHedgeCode.
                if (msg.obj instanceof RecordTable) {
                    RecordTable recordTable = (RecordTable) msg.obj;
                    handleTradeResult(recordTable);
                }
            } else if (msg.arg2 == 16 && msg.arg1 == 2) {//更新可行权数量
                // Verification replies to sendOrderRequest, also reached through onEvent; start 1
                // or 2 names the leg and any other value is ignored.
                if (msg.obj instanceof RangeItem) {
                    RangeItem item = (RangeItem) msg.obj;
                    if (item.start == 1 || item.start == 2) {
                        updateHedgeCount(item);
                    }
                }
            } else if (msg.arg2 == 17 && msg.arg1 == 2) {
                String entrustNo = "";
                // Reply to submitExerciseOrder; it only shows the entrust number and, unlike
                // replies 3 and 213, does not refresh positions.
                if (msg.obj instanceof RecordTable2) {
                    RecordTable2 table2 = (RecordTable2) msg.obj;
                    entrustNo = table2.getString(193);
                    Toast.makeText(context, "委托成功！委托编号：" + entrustNo, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 初始化游标位置
     */
    private void initCursor() {
        cursorView = (ImageView) rootView.findViewById(R.id.cursor);
        // Example: 1080 px screen, two tabs and 60 dp at 3x density (180 px) give tabWidth 540 and
        // cursorOffset (540 - 180) / 2 = 180.
        tabWidth = screenWidth / tabTitles.length;
        //居中
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2.0f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    /**
     * 创建fragment对象,添加到集合
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(HeBinExercisePositionFragment.newInstance(this));//持仓
        fragments.add(HeBinPiPeiExercisePositionFragment.newInstance(this));//可匹配行权持仓
    }

    /**
     * cursorStep is fixed when the listener is built, as the offset on both sides plus the cursor
     * width, which equals tabWidth up to rounding: 180 * 2 + 180 = 540 in the initCursor example.
     */
    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        //初始位置 + 游标宽度 ，获取滚动条偏移量
        private int cursorStep = cursorOffset * 2 + DensityUtils.dp2px(context, cursorWidthDp);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Before initFragments has run there is nothing to show.
            if (fragments == null || fragments.size() == 0) {
                return;
            } else if (fragments.get(checkedId) instanceof HeBinPiPeiExercisePositionFragment && primaryContract == null) {
                //未选择持仓时不允许切换到可匹配行权持仓，恢复之前的选中状态
                View oldView = group.getChildAt(currentTab);
                // Re-checking the old button fires this listener again with checkedId equal to
                // currentTab, which plays a zero-length animation and stops at the equality test
                // below.
                if (oldView instanceof RadioButton) {
                    RadioButton oldButton = (RadioButton) oldView;
                    oldButton.setChecked(true);
                }

                View currentView = group.getChildAt(checkedId);
                if (currentView instanceof RadioButton) {
                    RadioButton currentButton = (RadioButton) currentView;
                    currentButton.setChecked(false);
                }
                Toast.makeText(context, "请先选择需要进行组合行权的合约", Toast.LENGTH_SHORT).show();
                return;
            }

            //游标动画
            Animation animation = new TranslateAnimation(cursorStep * currentTab, cursorStep * checkedId, 0, 0);
            // The translation runs from cursorStep * currentTab to cursorStep * checkedId; on the
            // first check currentTab is -1, so the cursor slides from -540 to 0 in the example.
            animation.setFillAfter(true);//是否保持动画结束时的状态
            animation.setDuration(300);//设置动画的持续时间
            cursorView.startAnimation(animation);

            // The animation still runs when the same tab is checked again, but no transaction is
            // made.
            if (currentTab == checkedId) {
                return;
            }

            // Fragments are hidden and shown instead of replaced, so each keeps its views and data
            // after its first add into fl_query.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            //currentTab==-1的时候，是第一次，不隐藏之前的界面。
            if (currentTab != -1) {
                transaction.hide(fragments.get(currentTab));
            }

            //未添加过的fragment先添加
            if (!fragments.get(checkedId).isAdded()) {
                transaction.add(R.id.fl_query, fragments.get(checkedId));
            }

            transaction.show(fragments.get(checkedId)).commit();//显示选中的fragment
            // Updated only after commit, so the next switch knows which fragment to hide.
            currentTab = checkedId;
        }
    }

    /**
     * 更新可行权的数量
     */
    private void updateHedgeCount(RangeItem item) {
        // item.end is the exercisable count for the leg named by item.start; a leg that is not yet
        // set ignores its count.
        if (item.start == 1) {//主行权
            if (primaryContract != null) {
                primaryContract.hedgeCount = item.end;
            }
        } else if (item.start == 2) {//副行权
            if (pairedContract != null) {
                pairedContract.hedgeCount = item.end;
            }
        }
        if (primaryContract != null && pairedContract != null) {
            // Shows the smaller count, e.g. primary 10 and paired 6 give 可行权6张; until both legs
            // are set, the hint keeps its last text.
            quantityEdit.setHint("可行权" + Math.min(primaryContract.hedgeCount, pairedContract.hedgeCount) + "张");
        }
    }

    /**
     * 选择完合约回调
     */
    public void setPairedContract(QueryRow contract) {
        // A null selection leaves the current pair untouched.
        if (contract == null) {
            return;
        }
        pairedContract = contract;

        // A call contract fills the call field and a put fills the put field; any other or empty
        // type changes neither field.
        if (!TextUtils.isEmpty(pairedContract.optionType) && TextUtils.equals(contract.optionType, "C")) {
            callNameEdit.setText(pairedContract.name);
        } else if (!TextUtils.isEmpty(pairedContract.optionType) && TextUtils.equals(contract.optionType, "P")) {
            putNameEdit.setText(pairedContract.name);
        }
        //不管上海还是深圳都走这个接口请求
        requestHedgeCode(pairedContract.market, pairedContract.code);
        //双边验证
        primaryContract.pairedCode = pairedContract.code;
        // primaryContract must already be set by setPrimaryContract, as it is dereferenced here.
        // updateHedgeCount treats start 1 as the primary leg and 2 as the paired leg, matching the
        // flags passed in these two calls.
        sendOrderRequest(primaryContract, 1);
        pairedContract.pairedCode = primaryContract.code;
        sendOrderRequest(pairedContract, 2);

        //通知子Fragment
        if (fragments != null && fragments.size() > 0) {
            // Both children receive the paired contract so each can mark it as pending.
            for (BaseFragment fragment : fragments) {
                if (fragment instanceof HeBinExercisePositionFragment) {
                    HeBinExercisePositionFragment exercisePositionFragment = (HeBinExercisePositionFragment) fragment;
                    exercisePositionFragment.setPendingPosition(pairedContract);
                } else if (fragment instanceof HeBinPiPeiExercisePositionFragment) {
                    HeBinPiPeiExercisePositionFragment pipeiPositionFragment = (HeBinPiPeiExercisePositionFragment) fragment;
                    pipeiPositionFragment.setPendingPosition(pairedContract);
                }
            }
        }
    }

    /**
     * 选择持仓回调
     */
    public void setPrimaryContract(QueryRow contract) {
        // The hint is reset before the null check, so even a null selection shows zero
        // exercisable.
        quantityEdit.setHint("可行权0张");
        if (contract == null) {
            return;
        }
        primaryContract = contract;
        // Clearing the pair means any earlier second leg must be chosen again, and
        // updateHedgeCount will not show a count until it is.
        pairedContract = null;
        if (!TextUtils.isEmpty(primaryContract.optionType) && TextUtils.equals(contract.optionType, "C")) {
            callNameEdit.setText(primaryContract.name);
            putNameEdit.setText("");
        } else if (!TextUtils.isEmpty(primaryContract.optionType) && TextUtils.equals(contract.optionType, "P")) {
            callNameEdit.setText("");
            putNameEdit.setText(primaryContract.name);
        }

        //不管上海还是深圳都走这个接口请求
        requestHedgeCode(primaryContract.market, primaryContract.code);

        //界面的切换
        if (fragments == null || tabGroup == null) {
            return;
        }
        // Checking the matching tab after primaryContract is set lets TabChangeListener pass its
        // guard and switch to that tab.
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof HeBinPiPeiExercisePositionFragment) {
                View view = tabGroup.getChildAt(i);
                if (view instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) view;
                    radioButton.setChecked(true);
                }
            }
        }

        //通知子Fragment
        if (fragments != null && fragments.size() > 0) {
            // Both children get the new selection and a null pending position, because
            // pairedContract was just cleared.
            for (BaseFragment fragment : fragments) {
                if (fragment instanceof HeBinExercisePositionFragment) {
                    HeBinExercisePositionFragment exercisePositionFragment = (HeBinExercisePositionFragment) fragment;
                    exercisePositionFragment.setSelectedPosition(primaryContract);
                    exercisePositionFragment.setPendingPosition(pairedContract);
                } else if (fragment instanceof HeBinPiPeiExercisePositionFragment) {
                    HeBinPiPeiExercisePositionFragment pipeiPositionFragment = (HeBinPiPeiExercisePositionFragment) fragment;
                    pipeiPositionFragment.setSelectedPosition(primaryContract);
                    pipeiPositionFragment.setPendingPosition(pairedContract);
                }
            }
        }
    }

    /**
     * 双边验证
     */
    private void sendOrderRequest(QueryRow contract, int optionFlag) {
        if (contract == null) {
            return;
        }
        // The price comes from contract.price, which handleTradeResult fills from the reply to
        // requestHedgeCode, and contractType carries the other leg's code.
        EntrustInfo info = new EntrustInfo();
        info.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        info.password = app.qqAccountInfo.basicInfo.tradePassword;
        info.holderAccount = contract.holderAccount;
        info.code = contract.code;
        info.market = contract.market;
        info.side = 36;
        info.note = contract.optionType;
        info.offsetFlag = 0;
        info.reserved = 0;
        info.price = contract.price;
        info.contractType = contract.pairedCode;
        // The handler is set before each send so the reply reaches this fragment's processMessage.
        app.mTradeqqNet.setHandler(handler);
        // optionFlag 区分主(1)、副(2)合约
        app.mTradeqqNet.sendRequestWithId(16, 2, info, optionFlag);
    }

    /**
     * 请求备兑信息
     */
    private void requestHedgeCode(int market, String hydm) {
        Logger.debug(TAG, market + " hydm:" + hydm);
        String account = app.qqAccountInfo.basicInfo.accountId;
        app.mTradeqqNet.setHandler(handler);
        // Its RecordTable reply arrives as arg1 252.
        app.mTradeqqNet.sendRequest252(account, market, hydm, null);
    }

    /**
     * 处理交易委托的结果
     */
    private void handleTradeResult(RecordTable recordTable) {
        // Reads only the first row. Column 20 is matched against the primary code first and then
        // the paired code; columns 27 and 28 go into price and remark, and a code matching neither
        // contract is dropped.
        recordTable.seekFirst();
        String contract = recordTable.getString(20);
        if (!TextUtils.isEmpty(contract)) {
            //主持仓信息里有
            if (primaryContract != null && !TextUtils.isEmpty(primaryContract.code) && TextUtils.equals(contract, primaryContract.code)) {
                primaryContract.price = recordTable.getString(27);
                primaryContract.remark = recordTable.getString(28);
            } else if (pairedContract != null && !TextUtils.isEmpty(pairedContract.code) && TextUtils.equals(contract, pairedContract.code)) {
                pairedContract.price = recordTable.getString(27);
                pairedContract.remark = recordTable.getString(28);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String quantity = quantityEdit.getText().toString().trim();
            if (TextUtils.isEmpty(quantity)) {
                Toast.makeText(context, "请输入行权数量", Toast.LENGTH_SHORT).show();
                return;
            }
            // parseInt rejects non-digits and values above Integer.MAX_VALUE, e.g. 12a or
            // 3000000000, which end in the catch; the catch also covers any exception thrown while
            // building the dialog. A value such as -5 parses and reaches the dialog.
            try {
                //弹确定框
                showConfirmDialog(Integer.parseInt(quantity));
            } catch (Exception e) {
                Toast.makeText(context, "请输入正确的行权数量", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 提交组合行权委托
     */
    private void submitExerciseOrder(int quantity) {
        // Both legs are needed; without them the confirmation does nothing.
        if (primaryContract == null || pairedContract == null) {
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        // DetailItem fields are reused for this request: name holds the account id, market the
        // password, code the holder account, type the market, flag the quantity, and remark and
        // extra the two contract codes, with an empty string for a missing code.
        DetailItem item = new DetailItem();
        item.name = app.qqAccountInfo.basicInfo.accountId;
        item.market = app.qqAccountInfo.basicInfo.tradePassword;
        item.code = primaryContract.holderAccount;
        item.type = primaryContract.market;
        item.flag = quantity;
        item.remark = TextUtils.isEmpty(primaryContract.code) ? "" : primaryContract.code;
        item.extra = TextUtils.isEmpty(pairedContract.code) ? "" : pairedContract.code;
        app.mTradeqqNet.sendRequest(17, 2, item);
    }

    /**
     * 点击确定按钮提示
     */
    private void showConfirmDialog(int quantity) {
        List<String> contentList = new ArrayList<>();
        Bundle args = new Bundle();
        contentList.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        // For broker id 11 the market is mapped before the account lookup: 1 and 2 stay, 18
        // becomes 1, 19 becomes 2, and any other value falls back to 1.
        if (app.mConfigInfo.getQsId() == 11) {
            int market = 1;
            if (primaryContract.market == 1 || primaryContract.market == 2) {
                market = primaryContract.market;
            } else if (primaryContract.market == 18) {
                market = 1;
            } else if (primaryContract.market == 19) {
                market = 2;
            }
            contentList.add("合约账号：" + app.qqAccountInfo.findUniqueName(market));
        } else {
            contentList.add("股东账号：" + primaryContract.holderAccount);
        }
        contentList.add("合约代码：" + primaryContract.code + "(" + primaryContract.name + ")");
        contentList.add("合约代码：" + pairedContract.code + "(" + pairedContract.name + ")");
        contentList.add("行权数量：" + quantity);
        // The cast holds because contentList was created as an ArrayList.
        args.putStringArrayList("order_content", (ArrayList<String>) contentList);
        OrderConfirmDialog confirmDialog = OrderConfirmDialog.newInstance(args);
        // The quantity is captured here, so the order uses the value parsed at click time even if
        // the field changes while the dialog is open.
        confirmDialog.setConfirmListener(new ExerciseConfirmListener(quantity));
        confirmDialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    private class ExerciseConfirmListener implements OrderConfirmDialog.ConfirmListener {
        private int quantity;

        private ExerciseConfirmListener(int quantity) {
            this.quantity = quantity;
        }

        @Override
        public void onConfirm() {
            submitExerciseOrder(quantity);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        // The event is repacked as a Message: event arg1 becomes what, arg3 becomes arg1, and arg2
        // stays arg2. For example, event (100, 16, 2) becomes what 100, arg1 2, arg2 16, which
        // processMessage passes to updateHedgeCount.
        messageEvent.getWhat();
        int arg1 = messageEvent.getArg1();
        int arg3 = messageEvent.getArg3();
        int arg2 = messageEvent.getArg2();
        // Only verification replies are forwarded; all other events are ignored here.
        if (arg2 == 16 && arg3 == 2) {
            Message message = new Message();
            message.arg1 = arg3;
            message.arg2 = arg2;
            message.obj = messageEvent.getObj();
            message.what = arg1;
            processMessage(message);
        }
    }
}
