/*
 * Loads feature switches and login settings once, in the constructor. They come from two INI files
 * supplied by QlMobileApp: the Permissions section of the mobile M file and the login section of
 * the trade configuration. Getters return these cached values, except getBrokerId and getDeviceId,
 * which compute their result on every call. Defaults differ: most Permissions switches default to
 * true, the four with escaped keys default to false, and LoginAccountType defaults to 2.
 */
package com.sellalia.common.app;

import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

/**
 * 功能开关
 */
public class PermissionConfig {
    /**
     * Kept after loading, because getBrokerId and getDeviceId need the app's preferences and
     * context on each call.
     */
    private QlMobileApp app;

    private boolean enableXianJiaChaiDan;
    private boolean enableShiJiaChaiDan;
    private boolean enableFuDuYingKui;
    private int loginAccountType;
    private boolean enableQqSdx;
    private boolean enableGpSdx;
    private boolean enableEntrustDefaultPrice;
    private int qsId;
    private String loginCipherKey;
    private String loginCipherOffset;
    private String optionRiskTestUrl;
    private String stockRiskTestUrl;
    private String boshiAppKey;
    private boolean screenshotsDisabled;
    private boolean screensInPwdPageDisabled;
    private boolean marginCalculatorEnabled;
    private boolean tQuoteNetPositionTipEnabled;
    private boolean quickSwitchLevelsEnabled;
    private boolean riskTipDialogEnabled;

    /**
     * Loading happens here, so both INI accessors on the app must return usable files at
     * construction time.
     */
    public PermissionConfig(QlMobileApp qlMobileApp) {
        app = qlMobileApp;
        loadConfig();
    }

    private void loadConfig() {
        int tmp;
        IniFile qlMobileMIniFile = app.getQLMobileMIniFile();
        IniFile ini = app.getTradeConfigure();
        enableXianJiaChaiDan = qlMobileMIniFile.readBoolean("Permissions", "IsXianJiaChaiDan", true);
        enableShiJiaChaiDan = qlMobileMIniFile.readBoolean("Permissions", "IsShiJIaChaiDan", true);
        enableFuDuYingKui = qlMobileMIniFile.readBoolean("Permissions", "IsFuDuYingKui", true);
        loginAccountType = qlMobileMIniFile.getInt("Permissions", "LoginAccountType", 2);
        enableQqSdx = qlMobileMIniFile.readBoolean("Permissions", "IsQqSdxEnable", true);
        enableGpSdx = qlMobileMIniFile.readBoolean("Permissions", "IsGpSdxEnable", true);
        enableEntrustDefaultPrice = qlMobileMIniFile.readBoolean("Permissions", "IsEntrustDefaultPrice", true);
        qsId = app.getQSIDFromMIniFile();
        // The 1/0 round trip just negates the flag: the default true gives screenshotsDisabled
        // false, and an explicit false gives true.
        tmp = qlMobileMIniFile.readBoolean("Permissions", "isScreenshots", true) ? 1 : 0;
        screenshotsDisabled = (tmp == 0);
        tmp = qlMobileMIniFile.readBoolean("Permissions", "isScreensInPwdPage", true) ? 1 : 0;
        screensInPwdPageDisabled = (tmp == 0);
        // Unlike the switches above, these four default to false when the key is absent.
        marginCalculatorEnabled = qlMobileMIniFile.readBoolean("Permissions", "\u4fdd\u8bc1\u91d1\u8ba1\u7b97\u5668", false);
        tQuoteNetPositionTipEnabled = qlMobileMIniFile.readBoolean("Permissions", "T\u884c\u62a5\u4ef7\u51c0\u4ed3\u63d0\u793a", false);
        quickSwitchLevelsEnabled = qlMobileMIniFile.readBoolean("Permissions", "\u5feb\u901f\u5207\u6362\u4e0a\u4e0b\u4e24\u6863", false);
        riskTipDialogEnabled = qlMobileMIniFile.readBoolean("Permissions", "\u98ce\u9669\u63d0\u793a\u6846", false);
        // Login cipher, risk-test URLs and the Welvilio key are read only for qsId 13. For any other
        // id they stay null, and the getters turn that into "".
        if (qsId == 13) {
            // Inside this branch a missing key yields "" from the default argument, never null.
            loginCipherKey = ini.getString("login", "\u5b89\u4fe1\u6b63\u5f0f\u52a0\u5bc6\u5bc6\u94a5", "");
            loginCipherOffset = ini.getString("login", "\u5b89\u4fe1\u6b63\u5f0f\u52a0\u5bc6\u504f\u79fb", "");
            optionRiskTestUrl = ini.getString("login", "\u5b89\u4fe1\u6b63\u5f0f\u671f\u6743\u98ce\u9669\u8bc4\u6d4b", "");
            stockRiskTestUrl = ini.getString("login", "\u5b89\u4fe1\u6b63\u5f0f\u80a1\u7968\u98ce\u9669\u8bc4\u6d4b", "");
            boshiAppKey = ini.getString("login", "\u5b89\u4fe1-\u535a\u777fSDK\u6b63\u5f0fAppKey", "");
        }
    }

    public boolean isXianJiaChaiDanEnabled() {
        return enableXianJiaChaiDan;
    }

    public boolean isShiJiaChaiDanEnabled() {
        return enableShiJiaChaiDan;
    }

    public boolean isFuDuYingKuiEnabled() {
        return enableFuDuYingKui;
    }

    public int getLoginAccountType() {
        return loginAccountType;
    }

    public boolean isQqSdxEnabled() {
        return enableQqSdx;
    }

    public boolean isGpSdxEnabled() {
        return enableGpSdx;
    }

    public boolean isEntrustDefaultPriceEnabled() {
        return enableEntrustDefaultPrice;
    }


    public int getQsId() {
        return qsId;
    }

    //登录的券商: 单券商版本为qsdm, 通用版本(qsdm=0)为所选券商, 未选时为brokers.cfg的第一个
    public int getBrokerId() {
        // Resolution order is qsId, then the saved brokers_code preference, then brokers.cfg.
        // Example: with qsId 0 and brokers_code 7 the result is 7; a value of 0 at either step
        // falls through to the next.
        if (qsId != 0) {
            return qsId;
        }
        int code = app.spUtils.getInt("brokers_code");
        if (code != 0) {
            return code;
        }
        // Opens brokers.cfg again on each call; the result is an int field taken from the
        // list_all/c1 entry, split on commas.
        return QuoteUtils.getIntField(new IniFile(app.getContext(), "brokers.cfg").getString("list_all", "c1", ""), 1, ',');
    }


    //加密密钥
    public String getLoginCipherKey() {
        // Null only when qsId was not 13, so callers always get a non-null string; the same rule
        // applies to the four getters below.
        if (loginCipherKey == null) {
            return "";
        }
        return loginCipherKey;
    }

    //加密偏移
    public String getLoginCipherOffset() {
        if (loginCipherOffset == null) {
            return "";
        }
        return loginCipherOffset;
    }

    public String getOptionRiskTestUrl() {
        if (optionRiskTestUrl == null) {
            return "";
        }
        return optionRiskTestUrl;
    }

    public String getStockRiskTestUrl() {
        if (stockRiskTestUrl == null) {
            return "";
        }
        return stockRiskTestUrl;
    }

    public String getBoshiAppKey() {
        if (boshiAppKey == null) {
            return "";
        }
        return boshiAppKey;
    }

    //设备标识，登录包41域
    public String getDeviceId() {
        // Not cached: each call asks DeviceUtils again with the app context.
        return DeviceUtils.getDeviceId(app.getContext());
    }

    /**
     * True only when isScreenshots was explicitly set to false.
     */
    public boolean isScreenshotsDisabled() {
        return screenshotsDisabled;
    }

    public boolean isScreensInPwdPageDisabled() {
        return screensInPwdPageDisabled;
    }


    //保证金计算器
    public boolean isMarginCalculatorEnabled() {
        return marginCalculatorEnabled;
    }

    //T行报价净仓提示
    public boolean isTQuoteNetPositionTipEnabled() {
        return tQuoteNetPositionTipEnabled;
    }

    //快速切换上下两档
    public boolean isQuickSwitchLevelsEnabled() {
        return quickSwitchLevelsEnabled;
    }

    //风险提示框
    public boolean isRiskTipDialogEnabled() {
        return riskTipDialogEnabled;
    }
}
