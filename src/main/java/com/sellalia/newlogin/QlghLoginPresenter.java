package com.sellalia.newlogin;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.hq.callback.HistoryView;
import com.sellalia.common.hq.presenter.Hq26Presenter;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.update.activity.UpdateApkActivity;
import com.sellalia.utils.Logger;

import java.util.List;

/**
 * 行情服务器登录[144,7]: 用认证得到的用户凭证登录行情；应答带来升级地址(46域)、公告(38域)和
 * 走马灯(74域)，随后请求T型菜单，菜单返回后进入主页。
 */
public class QlghLoginPresenter extends BasePresenterNew<QlghLoginView> implements HistoryView {

    private static final String SJTXZ = "sjtxz";
    private static final String VERSION = "V5.2.0.217(20191223-1)";

    private final Hq26Presenter hq26Presenter;
    /**
     * started blocks quote events until initQuoteClient runs. loggedIn blocks them after the first
     * 144/7 reply.
     */
    private boolean started = false;
    private boolean loggedIn = false;
    /**
     * Keeps the main page and the update screen to a single opening, even if the grouped menu
     * arrives more than once.
     */
    private boolean entered = false;
    private String updateUrl;

    public QlghLoginPresenter(QlghLoginView view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
        hq26Presenter = new Hq26Presenter(this, lifecycle);
    }

    /**
     * 取行情连接; 已连上则直接登录，否则在上线(108)时登录
     */
    public void initQuoteClient() {
        started = true;
        loggedIn = false;
        ReceiveHandler client = ConnectionManager.getInstance().getHqClient();
        if (ConnectionManager.getInstance().isConnected(2)) {
            sendHqLogin(client);
        }
    }

    private void sendHqLogin(ReceiveHandler client) {
        OrderSettingBean requestBean = new OrderSettingBean();
        requestBean.password = app.passport;
        // The passport is also stored under "sjtxz" before the request is sent.
        app.spUtils.putString(SJTXZ, requestBean.password);
        requestBean.flag = app.getMIniFile().getInt("login", "qsdm", 0);
        requestBean.code = VERSION;
        QuoteRequests.sendHqLogin(client, requestBean);
    }

    @Override
    public void onEventType2(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
        // 认证完成前行情连接的上下线不在此处理
        if (!started || loggedIn) {
            return;
        }
        switch (code) {
            case 108:// 行情连接成功
                // The connection is checked again and the client is fetched fresh by id 2, not
                // reused from initQuoteClient.
                if (ConnectionManager.getInstance().isConnected(2)) {
                    sendHqLogin(ConnectionManager.getInstance().getClient(2));
                }
                break;
            case 109:
                getView().showQuoteError("连接行情服务器失败");
                break;
            case 100:
                if (childMessage == 144 && childType == 7 && obj instanceof RecordTable) {
                    RecordTable table = (RecordTable) obj;
                    // Set before the menu request, so any event type 2 after this reply returns
                    // early.
                    loggedIn = true;
                    updateUrl = table.getString(46);// 升级文件路径
                    Logger.debug(className, "版本更新地址：" + updateUrl);
                    app.notificationMsg = table.getString(38);// 公告通知
                    app.fieldPMDTxt = table.getString(74);// 走马灯公告
                    // 请求T型菜单
                    hq26Presenter.requestHistory(app.getMIniFile().getInt("market", "bd", 0), 0, 1);
                }
                break;
            case 102:
                if (childMessage == 144 && childType == 7) {
                    getView().showQuoteError(String.valueOf(obj));
                }
                break;
        }
    }

    /**
     * Left empty, because the login flow continues only from onHistoryGrouped.
     */
    @Override
    public void onHistoryLoaded(List<UnderlyingItem> data, int pageId) {
    }

    /**
     * T型菜单已存入 mTMenu，进入主页；需要升级时在主页之上打开升级界面
     */
    @Override
    public void onHistoryGrouped(List<StockInfo> data, int pageId) {
        // With no view, nothing is opened and entered stays false, so a later grouped callback can
        // still enter.
        if (entered || getView() == null) {
            return;
        }
        entered = true;
        // The main page is entered first, so the update screen opens on top of it.
        getView().enterMainPage();
        // The update screen opens only for a non-empty URL that starts with "http" and ends with
        // ".apk", and never when getIsOpenSdk is true. FLAG_ACTIVITY_NEW_TASK lets a context that
        // is not an activity start the screen.
        if (!TextUtils.isEmpty(updateUrl) && !app.getIsOpenSdk()
                && updateUrl.startsWith("http") && updateUrl.endsWith(".apk")) {
            Context context = app.getContext();
            Intent intent = new Intent(context, UpdateApkActivity.class);
            intent.putExtra("download_apk_url", updateUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
