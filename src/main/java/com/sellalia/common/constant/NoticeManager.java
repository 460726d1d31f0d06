/*
 * Builds the rows for two notice pop-ups and keeps the LitePal-backed Notice table that feeds them
 * up to date. Callers push server data in through the setters and through setPendingXqItems and
 * addImportantNotices. A background SyncThread, started by startWorker, polls two flags and writes
 * each pending batch into the table: saveXqNotices owns the rows flagged xq = 1, and
 * saveImportantNotices replaces all other rows. buildNoticeList reads only the table, while
 * buildPermissionNoticeList also joins it with the pushed position, exercise, adjustment, option
 * and combo lists, so those setters must run before it. Both builders fill, through addNoticeItem,
 * one shared resultList, which each builder clears and returns.
 */
package com.sellalia.common.constant;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;


import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Notice;
import com.sellalia.common.bean.NoticeItem;
import com.sellalia.common.bean.OptionInfo;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * One instance is shared through getInstance, so its lists and flags are process-wide state that
 * both UI callers and the worker thread touch.
 */
public class NoticeManager {
    private static final String TAG = "b";
    private Context context;
    private Handler handler;

    /**
     * Refreshed from DateUtils.getTodayDate() at the start of each build and each xq save, and
     * again inside addNoticeItem; the date tests in the builders compare against it.
     */
    private String today;
    /**
     * Both builders return this same object, and each call clears it first, so a list obtained
     * from an earlier call changes under its holder.
     */
    private ArrayList<NoticeItem> resultList = new ArrayList<>();
    /**
     * Per-section counter: each section resets it, and if it is still zero at the section's end,
     * that section's header row is removed.
     */
    private int count = 0;
    /**
     * Pending batch for saveXqNotices; setPendingXqItems replaces it whole, and it is read by the
     * worker thread.
     */
    private List<UnderlyingItem> xqSyncList = new ArrayList<>();
    /**
     * Pages of the important-notice batch, appended by addImportantNotices until a last page
     * arrives, then saved and cleared by the worker.
     */
    private List<StockInfo> txSyncList = new ArrayList<>();
    private List<OptionInfo> optionInfoItems = new ArrayList<>(); // 合约ETF集合
    /**
     * Each entry's name is matched by containment against Notice names in both builders, and its
     * date becomes the date shown in the adjustment rows.
     */
    List<AdjustItem> dqList = new ArrayList<>();                  // 除权查询集合

    /**
     * Set by setPendingXqItems and cleared by saveXqNotices; the worker saves the xq batch while
     * it is true and the list is non-empty.
     */
    private boolean syncXqStock;                                  // 是否保存26数据
    private boolean synTxStock;                                   // 是否保存29数据
    /**
     * volatile so the worker sees stop requests made from other threads; threadRun keeps its loop
     * going, and syncEnd makes it message the handler when the loop ends.
     */
    private volatile boolean threadRun = true, syncEnd = false;
    private Thread worker;
    /**
     * Each position's accountName is compared with Notice codes, and its market chooses the text
     * variant in addNoticeItem.
     */
    private List<LoginInfo> mqqDataItems = new ArrayList<>(); // 备兑期权集合
    /**
     * Rows are matched to notices by code, and only rows whose date equals today's string count.
     */
    private List<QueryRow> mhqqDataItems = new ArrayList<>(); // 行权集合
    /**
     * Only strategyCode and releaseDate decide whether a combo gets a row in the last permission
     * section.
     */
    private List<ComboItem> tabDataItems = new ArrayList<>(); // 解除期权集合

    private static NoticeManager instance = null;

    /**
     * The context is taken from QlMobileApp's instance; while it is null, buildNoticeList returns
     * an empty list and addNoticeItem adds nothing.
     */
    private NoticeManager(Context context) {
        this.context = QlMobileApp.getInstance().getContext();
    }

    /**
     * Creates the instance on the first call; later calls return that same instance, whatever
     * context they pass.
     */
    public static NoticeManager getInstance(Context context) {
        if (instance == null) {
            instance = new NoticeManager(context);
        }
        return instance;
    }

    /**
     * Opens the LitePal database, creating its tables on first use, so that the DataSupport
     * queries and saves below have a store to work on.
     */
    public void initDatabase() {
        Connector.getDatabase();
    }


    /**
     * This handler receives message 1000 when the worker loop ends after requestStop.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Each of these setters clears its list and copies the given items in, so the caller's list
     * object is not kept; the list is read on the next permission build.
     */
    public void setOptionItems(List<OptionInfo> optionItems) {
        optionInfoItems.clear();
        optionInfoItems.addAll(optionItems);
    }

    /**
     * Entries here feed the adjustment sections of both builders, matched to notices by name.
     */
    public void setDqItems(List<AdjustItem> items) {
        dqList.clear();
        dqList.addAll(items);
    }

    public void setMhqItems(List<QueryRow> items) {
        mhqqDataItems.clear();
        mhqqDataItems.addAll(items);
    }

    public void setMqqItems(List<LoginInfo> items) {
        mqqDataItems.clear();
        mqqDataItems.addAll(items);
    }

    public void setComboItems(List<ComboItem> items) {
        tabDataItems.clear();
        tabDataItems.addAll(items);
    }

    //结束时、清空
    public void clearLists() {
        // Empties the positions, exercise rows and option details, so the next permission build
        // lists no position-based or exercise sections; dqList and tabDataItems keep their
        // contents.
        mqqDataItems.clear();
        mhqqDataItems.clear();
        optionInfoItems.clear();
    }

    /**
     * 停牌-除权-证券到期弹窗更新【一级】
     */
    public ArrayList<NoticeItem> buildNoticeList() {
        today = DateUtils.getTodayDate();
        resultList.clear();
        if (context == null) return resultList;
        //检查记录的停牌提示
        List<Notice> listTpData = DataSupport.where("tp = ? ", "1").find(Notice.class);
        count = 0;
        NoticeItem itemTp = new NoticeItem(true, "停牌提醒:", true);
        resultList.add(itemTp); // 停牌提示信息
        for (Notice tp : listTpData) {
            String tpText = String.format(context.getResources().getString(R.string.sqlite_all_tp), tp.getName());
            // The third NoticeItem argument is true when the notice name contains 购, here and in
            // every other notice row.
            resultList.add(new NoticeItem(false, tpText, tp.getName().indexOf("购") != -1));
            count++;
        }
        if (count == 0) resultList.remove(itemTp);


        //检查记录的除权提示
        List<Notice> listCqData = DataSupport.where("cq = ? ", "1").find(Notice.class);
        count = 0;
        NoticeItem itemCq = new NoticeItem(true, "除权调整:", true);
        resultList.add(itemCq); // 除权调整信息
        // The loop pairs every adjustment entry with every cq = 1 notice, so a notice whose name
        // contains several entry names gets one row per match, each with that entry's date.
        for (AdjustItem dq : dqList) {
            for (Notice cq : listCqData) {
                if (!TextUtils.isEmpty(dq.name) && !TextUtils.isEmpty(cq.getName())) {
                    if (cq.getName().trim().contains(dq.name.trim())) {
                        // Only the loaded copy is changed, so that the format below picks the date
                        // up; no save follows, so the table keeps its stored value.
                        cq.setCqData(String.valueOf(dq.date));
                        String cqText = String.format(context.getResources().getString(R.string.sqlite_all_cq), cq.getName(), cq.getCqData());
                        resultList.add(new NoticeItem(false, cqText, cq.getName().indexOf("购") != -1));
                        count++;
                    }
                }
            }
        }
        if (count == 0) resultList.remove(itemCq);


        //检查记录的到期提示
        List<Notice> listXqData = DataSupport.where("xq = ? ", "1").find(Notice.class);
        count = 0;
        NoticeItem itemDq = new NoticeItem(true, "到期提醒:", true);
        resultList.add(itemDq); // 到期提醒信息
        for (Notice dq : listXqData) {
            // Notices with empty data are skipped, and the rest are kept when daysBetween(data,
            // today) falls in 0 to 5 inclusive.
            if (!TextUtils.isEmpty(dq.getData())
                    && DateUtils.daysBetween(dq.getData(), today) <= 5
                    && DateUtils.daysBetween(dq.getData(), today) >= 0) {
                // The first format argument joins the trimmed name, the code in parentheses, and
                // characters 4 to 5 of today's string; the second argument is the stored date.
                String dqText = String.format(context.getResources().getString(R.string.sqlite_all_dq), dq.getName().trim() + "(" + dq.getCode() + ")" + today.substring(4, 6), dq.getData());
                resultList.add(new NoticeItem(false, dqText.trim(), dq.getName().indexOf("购") != -1));
                count++;
            }
        }
        if (count == 0) resultList.remove(itemDq);

        //检查记录的新挂合约
        List<Notice> listXg = DataSupport.where("xg = ? ", "1").find(Notice.class);
        count = 0;
        NoticeItem xgTxt = new NoticeItem(true, "新挂合约:", true);
        resultList.add(xgTxt);// 新挂合约信息
        for (Notice xg : listXg) {
            try {
                //新挂合约-文本提示
                String xgText = String.format(context.getResources().getString(R.string.sqlite_all_xg), xg.getName());
                // Unlike the other sections, the flag here also needs non-empty data: a name with
                // 购 but no data gets false.
                resultList.add(new NoticeItem(false, xgText, !TextUtils.isEmpty(xg.getData()) && xg.getName().indexOf("购") != -1));
                count++;
            } catch (NumberFormatException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        if (count == 0) resultList.remove(xgTxt);

        return resultList;
    }

    /**
     * 备兑-行权-解除期权-正股弹窗更新【二级】
     */
    public ArrayList<NoticeItem> buildPermissionNoticeList(Boolean isLogin) {
        today = DateUtils.getTodayDate();
        resultList.clear();
        // isLogin is a boxed Boolean, so passing null throws on unboxing here.
        if (!isLogin) {
            NoticeItem itemAccount = new NoticeItem(true, "未登录期权账号", true);
            resultList.add(itemAccount);
            resultList.add(new NoticeItem(false, "无数据", true));
        } else {
            //检查记录
            List<Notice> all = Notice.findAll(Notice.class);

            //备兑 停牌提示
            count = 0;
            NoticeItem itemTp = new NoticeItem(true, "停牌期权:", true);
            resultList.add(itemTp);// 停牌期权
            for (LoginInfo mqq : mqqDataItems) {
                Logger.debug(TAG, "queryMyQq: market = " + mqq.market);
                for (Notice tp : all) {
                    // A position whose accountName matches several tp = 1 rows gets a row for each
                    // of them.
                    if (TextUtils.equals(tp.getCode(), mqq.accountName)
                            && tp.getTp() == 1) {
                        addNoticeItem(mqq.market, tp, 1);
                        count++;
                    }
                }
            }
            if (count == 0) {
                resultList.remove(itemTp);
            }

            // 正股 除权调整
            count = 0;
            NoticeItem itemCq = new NoticeItem(true, "除权调整:", true);
            resultList.add(itemCq); // 除权调整信息
            // This triple loop gives one row per position, adjustment entry and matching notice,
            // so one notice held by two positions is listed twice.
            for (LoginInfo mqq : mqqDataItems) {
                for (AdjustItem dq : dqList) {
                    for (Notice cq : all) {
                        if (!TextUtils.isEmpty(dq.name) && !TextUtils.isEmpty(cq.getName())) {
                            if (cq.getName().trim().contains(dq.name.trim())) {
                                if (TextUtils.equals(cq.getCode(), mqq.accountName) && cq.getCq() == 1) {
                                    // Only the loaded copy is changed; addNoticeItem reads this
                                    // date through getCqData for its text.
                                    cq.setCqData(String.valueOf(dq.date));
                                    addNoticeItem(mqq.market, cq, 2);
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
            if (count == 0) {
                resultList.remove(itemCq);
            }

            // 正股 备兑补足
            count = 0;
            NoticeItem itemBd = new NoticeItem(true, "备兑补足提醒:", true);
            resultList.add(itemBd);// 备兑补足提醒
            for (LoginInfo mqq : mqqDataItems) {
                for (AdjustItem dq : dqList) {
                    for (Notice bd : all) {
                        if (!TextUtils.isEmpty(dq.name) && !TextUtils.isEmpty(bd.getName())) {
                            if (bd.getName().trim().contains(dq.name.trim())) {
                                // Besides the adjustment match, a row here needs the position's
                                // pageSize and retryCount to be 1 and its macAddress to be C in
                                // any case.
                                if (TextUtils.equals(bd.getCode(), mqq.accountName)
                                        && mqq.pageSize == 1
                                        && TextUtils.equals(mqq.macAddress.toUpperCase(), "C")
                                        && mqq.retryCount == 1
                                        && bd.getCq() == 1) {
                                    bd.setCqData(String.valueOf(dq.date));
                                    addNoticeItem(mqq.market, bd, 3);
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
            if (count == 0) {
                resultList.remove(itemBd);
            }

            // 正股 到期提示
            count = 0;
            NoticeItem itemDq = new NoticeItem(true, "到期提醒:", true);
            resultList.add(itemDq); // 到期提醒信息
            // The expiry texts need the contracts' details ([146,252]), so none is listed before
            // they came.
            // A contract is told once, however many positions hold it.
            for (Notice cq : all) {
                for (LoginInfo mqq : mqqDataItems) {
                    if (TextUtils.equals(cq.getCode(), mqq.accountName)
                            && DateUtils.daysBetween(cq.getData(), today) <= 5
                            && DateUtils.daysBetween(cq.getData(), today) >= 0
                            && optionInfoItems.size() > 0) {
                        // Type 5 looks up the strike price and the underlying's close price in
                        // addNoticeItem to choose the text.
                        addNoticeItem(mqq.market, cq, 5);
                        count++;
                        break;
                    }
                }
            }
            // This footnote row sits below the expiry rows and is removed together with their
            // header when there are none.
            NoticeItem itemTip = new NoticeItem(false, "*实值合约是以合约标的昨收价计算所得.仅供参考", false);
            resultList.add(itemTip);
            if (count == 0) {
                resultList.remove(itemDq);
                resultList.remove(itemTip);
            }

            //行权 价格
            count = 0;
            NoticeItem itemXq = new NoticeItem(true, "行权提醒:", true);
            resultList.add(itemXq); // 行权提醒信息
            for (QueryRow xq : mhqqDataItems) {
                for (Notice dq : all) {
                    // today.equals requires the row's date in exactly the string form that
                    // DateUtils.getTodayDate() returns.
                    if (TextUtils.equals(dq.getCode(), xq.code) && today.equals(xq.date)) {
                        // The market passed here is the exercise row's, not a position's.
                        addNoticeItem(xq.market, dq, 4);
                        count++;
                    }
                }
            }
            if (count == 0) {
                resultList.remove(itemXq);
            }

            //期权提醒 解除期权 交割、行权前
            count = 0;
            NoticeItem itemHbxq = new NoticeItem(true, "组合策略到期自动解除追加保证金提醒:", true);
            resultList.add(itemHbxq);
            // Combo rows are formatted here directly, not through addNoticeItem, and their flag is
            // always true; combos with any other strategyCode are ignored.
            for (ComboItem combo : tabDataItems) {//解除日期
                if (TextUtils.equals("CNSJC", combo.strategyCode) || TextUtils.equals("CXSJC", combo.strategyCode) || TextUtils.equals("PNSJC", combo.strategyCode) || TextUtils.equals("PXSJC", combo.strategyCode)) {//解除期权提示
                    // Days until the release date; shown only 2 to 5 days ahead, and the date
                    // shown is two calendar days before releaseDate (20240501 gives 20240429).
                    int jg = DateUtils.daysFromToday(String.valueOf(String.valueOf(combo.releaseDate)));//解除日减2天
                    if (jg >= 2 && jg <= 5) {
                        // A jg of 2 means releaseDate minus two days is today, so 今 replaces the
                        // date; a jg of 5 shows the date three days from today.
                        String itemTaskHb = jg == 2 ? String.format(context.getResources().getString(R.string.sqlite_my_hbxq), combo.comboName, combo.firstLegCode, combo.secondLegCode, "今") : String.format(context.getResources().getString(R.string.sqlite_my_hbxq), combo.comboName, combo.firstLegCode, combo.secondLegCode, minusDays(String.valueOf(combo.releaseDate), 2));
                        NoticeItem itemHb = new NoticeItem(false, itemTaskHb, true);
                        resultList.add(itemHb);
                        count++;
                    }
                } else if (TextUtils.equals("KS", combo.strategyCode) || TextUtils.equals("KKS", combo.strategyCode)) {
                    int jg = DateUtils.daysFromToday(String.valueOf(String.valueOf(combo.releaseDate)));
                    if (jg >= 0 && jg <= 3) {
                        String itemTaskHb = jg == 0 ? String.format(context.getResources().getString(R.string.sqlite_my_hbxq1), combo.comboName, combo.firstLegCode, combo.secondLegCode, "今") : String.format(context.getResources().getString(R.string.sqlite_my_hbxq1), combo.comboName, combo.firstLegCode, combo.secondLegCode, String.valueOf(combo.releaseDate));
                        NoticeItem itemHb = new NoticeItem(false, itemTaskHb, true);
                        resultList.add(itemHb);
                        count++;
                    }
                }
            }
            if (count == 0) {
                resultList.remove(itemHbxq);
            }


            // The fallback row appears only when every section removed its header, which covers
            // the case with no pushed data at all.
            if (resultList.size() == 0) resultList.add(new NoticeItem(false, "无相关数据", true));
        }

        return resultList;
    }

    /*
     *   期权实值=数据库中持仓标的最新价-持有期权行权价
     */
    private void addNoticeItem(int market, Notice notice, int type) {
        today = DateUtils.getTodayDate();
        if (context == null) return;
        String dqText = "";
        // type selects the template: 1 for tp, 2 and 3 for the adjustment date in getCqData, 4 for
        // exercise rows, 5 for expiry with the in-the-money grading.
        switch (type) {
            case 1:
                dqText = String.format(context.getResources().getString(R.string.sqlite_my_tp), notice.getName());//tp
                break;
            case 2:
                dqText = String.format(context.getResources().getString(R.string.sqlite_my_cqtz), notice.getName(), notice.getCqData());//cq
                break;
            case 3:
                // In market 19 the adjustment date is rewritten from yyyyMMdd into the 年月日 form;
                // if it fails to parse, the exception is caught and dqText stays empty.
                if (market == 19) {
                    try {
                        Date d = parseDate(notice.getCqData());
                        String formattedDate = formatDate(d);
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_cqbd_shenzhen), notice.getName(), formattedDate);//深圳：bd
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Elsewhere, when the adjustment date is today, only the name is shown;
                    // otherwise the name and the date are shown.
                    dqText = DateUtils.getTodayDate().equals(notice.getCqData()) ?
                            String.format(context.getResources().getString(R.string.sqlite_my_bdbz), notice.getName()) :
                            String.format(context.getResources().getString(R.string.sqlite_my_cqbd), notice.getName(), notice.getCqData());
                }
                break;
            case 4:
                dqText = String.format(context.getResources().getString(R.string.sqlite_my_xq), notice.getName());//行权
                break;
            case 5:
                // The xq = 1 rows are queried again on each type 5 call, because they hold the
                // underlyings' previous close prices.
                List<Notice> listExe = DataSupport.where("xq = ? ", "1").find(Notice.class);
                double yesterdayPrice = 0.0d; // 标的昨收价
                double strikePrice = 0.0d; // 期权行权价
                int optionType = 0;

                // Each OptionInfo whose sector equals the notice code supplies the strike price
                // and type, and an xq row whose code equals that OptionInfo's code supplies the
                // close price; later matches overwrite earlier ones.
                for (OptionInfo read : optionInfoItems) {
                    if (notice.getCode().equals(read.sector)) {
                        for (Notice item : listExe) {
                            if ((item.getCode()).equals(read.code)) {
                                yesterdayPrice = item.getYesterday();
                            }
                        }
                        strikePrice = read.price;
                        optionType = read.type;
                    }
                }
                Log.i("insen", "yesterdayPrice=" + yesterdayPrice + "=HQprice=" + strikePrice);
                // optionType and both prices stay 0 when no OptionInfo sector matches the notice code,
                // so calcChangePercent returns 0 and the fifth text is chosen.
                if (optionType == 0) {//认购期权的实值
                    // For a call, the percent is (close - strike) / strike * 100; a close of 2.6
                    // against a strike of 2.5 gives about 4.0, which picks the second text.
                    if (calcChangePercent(yesterdayPrice, strikePrice) >= 10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_1), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(yesterdayPrice, strikePrice) > 0 && calcChangePercent(yesterdayPrice, strikePrice) < 10) {
                        Log.i("insen", "=precent=" + calcChangePercent(yesterdayPrice, strikePrice) + "yesterdayPrice=" + yesterdayPrice + "=HQprice=" + strikePrice);
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_2), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(yesterdayPrice, strikePrice) < 0 && calcChangePercent(yesterdayPrice, strikePrice) > -10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_3), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(yesterdayPrice, strikePrice) <= -10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_4), notice.getName(), notice.getCode(), notice.getData());
                    } else {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_5), notice.getName(), notice.getCode(), notice.getData());
                    }

                } else if (optionType == 1) {//认沽期权的实值
                    // For a put, the arguments are swapped and the close becomes the divisor: a
                    // strike of 2.5 against a close of 2.2 gives 13.6, which picks the first text.
                    if (calcChangePercent(strikePrice, yesterdayPrice) >= 10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_1), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(strikePrice, yesterdayPrice) > 0 && calcChangePercent(strikePrice, yesterdayPrice) < 10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_2), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(strikePrice, yesterdayPrice) < 0 && calcChangePercent(strikePrice, yesterdayPrice) > -10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_3), notice.getName(), notice.getCode(), notice.getData());
                    } else if (calcChangePercent(strikePrice, yesterdayPrice) < 0 && calcChangePercent(strikePrice, yesterdayPrice) <= -10) {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_4), notice.getName(), notice.getCode(), notice.getData());
                    } else {
                        dqText = String.format(context.getResources().getString(R.string.sqlite_my_szqc_5), notice.getName(), notice.getCode(), notice.getData());
                    }
                }
        }
        // Every path reaches this line except the early return, so an empty dqText still yields
        // an item; the flag is true when the name contains 购.
        resultList.add(new NoticeItem(false, dqText, notice.getName().indexOf("购") != -1));
    }

    /**
     * Parsing uses a new formatter on each call; ParseException goes to the caller, which catches
     * it in both shown uses.
     */
    private Date parseDate(String dateStr) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
        return inputFormat.parse(dateStr);
    }

    private String formatDate(Date date) {
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日");
        return outputFormat.format(date);
    }

    /**
     * Calendar handles month and year rollover when subtracting; if the text does not parse, it is
     * returned unchanged rather than shifted.
     */
    private String minusDays(String yyyyMMdd, int days) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(parseDate(yyyyMMdd));
            c.add(Calendar.DAY_OF_MONTH, -days);
            return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } catch (ParseException e) {
            return yyyyMMdd;
        }
    }

    // 计算实值：保留一位小数
    public double calcChangePercent(double val1, double val2) {
        double pcent = 0.0;
        if (val2 != 0) {
            // BigDecimal takes the double's exact binary value, so rounding works on the computed
            // quotient, such as a result of 9.99999 becoming 10.0.
            BigDecimal bigPcent = new BigDecimal((val1 - val2) / val2 * 100);
            pcent = bigPcent.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return pcent;
    }

    /*
     * 保存26到期合约数据
     */
    public void saveXqNotices(List<UnderlyingItem> items) {
        today = DateUtils.getTodayDate();
        if (items == null) return;

        // All xq rows are dropped before the batch is written, so the table holds only the latest
        // xq batch; rows from saveImportantNotices are kept.
        DataSupport.deleteAll(Notice.class, "xq = ?", "1");
        int cj = DataSupport.count(Notice.class);
        Logger.debug("deleteAll-------------->删除26的数据" + cj);
        if (items.size() > 0) {
            Notice notice = null;
            try {
                // The first six characters of today are used to pick, from each item's extraCodes,
                // the first entry whose decimal text contains them; if no entry matches, setData
                // is not called.
                String xq = today.substring(0, 6);//过滤获取到期合约标准（相等）
                for (UnderlyingItem item : items) {
                    if (item != null) {
                        notice = new Notice();
                        notice.setName(item.name);
                        notice.setCode(item.code);
                        notice.setNoterday(item.reserved);
                        notice.setYesterday(item.prevClose);

                        Iterator iterator = item.extraCodes.iterator();
                        while (iterator.hasNext()) {
                            // Each entry must be an Integer; any other type throws, and the catch
                            // below then skips that item and all items after it, while rows
                            // already saved stay.
                            String dateText = "" + (Integer) iterator.next(); // 转为字符串用于 contains 方法
                            if (dateText.contains(xq)) {
                                notice.setData(dateText);
                                break;
                            }
                        }

                        notice.setXq(1);
                        notice.save();
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "savaXq: " + e.getLocalizedMessage());
            }
        }

        // The flag is cleared after a save, even a partial one, but not when items is null, since
        // that case returns before reaching it.
        syncXqStock = false;
    }


    /*
     * 保存批量通告提醒
     */
    public void saveImportantNotices(List<StockInfo> items) {
        Logger.info(TAG, "重要通告29返回数据长度===============>" + items.size());
        // Every row whose xq is not 1 is replaced, so the batch's flags become the only source for
        // the tp, cq and xg sections.
        DataSupport.deleteAll(Notice.class, "xq != ?", "1");//删除所有重要notice提示
        int remaining = DataSupport.count(Notice.class);
        Logger.debug("deleteAll-------------->删除不是26的数据" + remaining);
        if (items.size() > 0) {
            Notice notice = null;
            try {
                // every open main screen appends its start's page to the list: a contract is kept once
                Set<String> codes = new HashSet<>();
                for (StockInfo item : items) {
                    // HashSet.add is false for a code already seen, so the first item with a code
                    // wins and later duplicates are dropped.
                    if (item != null && codes.add(item.code)) {
                        notice = new Notice();
                        notice.setName(item.name);
                        notice.setCode(item.code);

                        notice.setXg(item.xgFlag);
                        notice.setTp(item.tpFlag);
                        notice.setDq(item.dqFlag);
                        notice.setCq(item.cqFlag);
                        // expireDate is stored as its decimal text, and the expiry tests in both
                        // builders compare it through DateUtils.
                        notice.setData("" + item.expireDate);

                        notice.save();
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "savaNotice: " + e.getLocalizedMessage());
            }
        }
        // Cleared even when items was empty; SyncThread clears txSyncList after this returns.
        synTxStock = false;
        Logger.debug("数据库存储的数据-------------->" + DataSupport.count(Notice.class));
    }

    /*
     * 线程启动
     */
    public void startWorker() {
        // threadRun is set before the liveness check, so a paused thread that has not yet left its
        // loop keeps running instead of a new one starting.
        threadRun = true;
        // 已有线程在运行时不再另起一个: 两个线程会把同一批数据各存一遍
        if (worker == null || !worker.isAlive()) {
            worker = new SyncThread();
            worker.start();
        }
    }

    /*
     * 线程停止，结束后通知handler
     */
    public void requestStop() {
        // Ends the worker loop after its current pass and makes it send message 1000 to the
        // handler on exit.
        threadRun = false;
        syncEnd = true;
    }

    /*
     * 线程停止
     */
    public void pauseWorker() {
        // Ends the worker loop like requestStop, but without the handler message unless
        // requestStop already set syncEnd.
        threadRun = false;
    }

    /*
     * 后台保存26数据
     */
    public synchronized void setPendingXqItems(List<UnderlyingItem> items) {
        // Synchronized on the manager, like the worker's save blocks, so a new batch cannot
        // replace the list while it is being saved.
        xqSyncList.clear();
        // Keeps a copy: the caller hands in app.mTMenu.items, which the clear on the next call
        // must leave alone.
        xqSyncList = new ArrayList<>(items);
        // The flag alone does not trigger a save: the worker also needs the list to be non-empty.
        syncXqStock = true;
    }

    /*
     * 后台保存29返回数据
     */
    public synchronized void addImportantNotices(List<StockInfo> items, boolean lastPage) {
        // Items accumulate across calls; the save is triggered only once a call passes lastPage as
        // true, and then all accumulated pages are written together.
        txSyncList.addAll(items);
        if (lastPage) {
            synTxStock = true;
        }
    }

    /*
     * 后台同步保存线程
     */
    class SyncThread extends Thread {
        @Override
        public void run() {
            // Thread.run does nothing here, since this thread was created without a Runnable.
            super.run();
            // The loop polls both flags without sleeping until threadRun turns false; the size
            // checks run outside the lock, and the saves inside it.
            while (threadRun) {
                if (syncXqStock) {
                    if (xqSyncList != null && xqSyncList.size() > 0) {
                        Logger.debug("保存36接口数据");
                        synchronized (NoticeManager.this) {
                            saveXqNotices(xqSyncList);
                        }
                    }
                }
                if (synTxStock) {
                    if (txSyncList != null && txSyncList.size() > 0) {
                        Logger.debug("重要通告接口数据");
                        // saveImportantNotices clears synTxStock; new pages wait until the save
                        // and the clear of txSyncList are done.
                        synchronized (NoticeManager.this) {
                            saveImportantNotices(txSyncList);
                            txSyncList.clear();
                        }
                    }
                }
            }

            // syncEnd is set only by requestStop, so this message is sent only after that call.
            if (syncEnd) {
                if (handler != null) handler.sendEmptyMessage(1000);
            }
            // Pending flags are dropped when the thread ends, but the lists keep their contents,
            // so a later batch of pages is appended to what is left in txSyncList.
            synTxStock = false;
            syncXqStock = false;
        }
    }

}
