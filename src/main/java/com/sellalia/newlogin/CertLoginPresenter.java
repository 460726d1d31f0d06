package com.sellalia.newlogin;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.app.QLDataLoad;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.RefreshConfig;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.Logger;

/**
 * 认证服务器登录[144,6]: 连接 "addr_attestation" 中的认证地址，连上后发送认证登录；应答中的地址串
 * (36域)和用户凭证(71域)保存到本地，之后由行情登录接着进行。
 */
public class CertLoginPresenter extends BasePresenterNew<CertLoginView> {

    /**
     * Set once the certify reply has been stored. From then on every event type 1 is ignored,
     * including later connection events on client 1.
     */
    private boolean certified = false;

    public CertLoginPresenter(CertLoginView view, Lifecycle lifecycle) {
        super(lifecycle);
        setView(view);
    }

    /**
     * 连接认证服务器; 已连上则直接发送认证登录，否则在上线(108)时发送
     */
    public void reconnectTrade() {
        // Cleared so that a new attempt handles connection and reply events again.
        certified = false;
        ConnectionManager.getInstance().getAttestationClient();
        if (ConnectionManager.getInstance().isConnected(1)) {
            sendCertifyLogin();
        }
    }

    private void sendCertifyLogin() {
        RefreshConfig config = new RefreshConfig();
        // The "qsdm" value from the [login] section of the ini file, or 0 when it is absent.
        config.position = app.getMIniFile().getInt("login", "qsdm", 0);
        QuoteRequests.sendCertifyLogin(ConnectionManager.getInstance().getClient(1), config);
    }

    @Override
    public void onEventType1(int code, int childMessage, int childType, int pageId, Object obj,
            MessageEvent event) {
        // Events are ignored after success, so a second 144/6 reply cannot overwrite the stored
        // passport or addresses.
        if (certified) {
            return;
        }
        switch (code) {
            case 108:// 认证连接成功
                sendCertifyLogin();
                break;
            case 109:// 认证连接失败或断开
                getView().showCertError("连接认证服务器失败");
                break;
            case 100:
                if (childMessage == 144 && childType == 6 && obj instanceof RecordTable) {
                    RecordTable record = (RecordTable) obj;
                    String urls = record.getString(36);
                    Logger.debug(className, "认证地址:" + urls);
                    app.passport = record.getString(71);
                    QLDataLoad.updateConnectAddr(urls);
                    certified = true;
                    // The certify connection is closed only after app.passport and the addresses
                    // are stored, because the quote login sends app.passport.
                    ConnectionManager.getInstance().closeClient(1);
                    getView().onCertLoginSuccess();
                }
                break;
            case 102:
                if (childMessage == 144 && childType == 6) {
                    getView().showCertError(String.valueOf(obj));
                }
                break;
        }
    }
}
