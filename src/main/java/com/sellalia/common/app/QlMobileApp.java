/*
 * Holds process-wide app state in one lazily created instance: server address lists, the certify
 * and trade connection objects, account and login state, and the watchlist. init must run first,
 * with the Application context. It prepares preferences, merges the broker config's address
 * entries into the saved lists, and builds the certify client from the merged list. It also seeds
 * default field lists once, loads the watchlist and registers listeners. The INI getters parse
 * config files, with the trade config cached until cleared, and the initXxTradeNet methods hand
 * address arrays to their connection objects.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lz.zs.R;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.ConnectAddress;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.OrderSpec;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.common.protocol.PacketClient;
import com.sellalia.common.protocol.SocketConnection;
import com.sellalia.common.protocol.TradeClient;
import com.sellalia.common.protocol.TradeConnection;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.net.protocol.ReceiveHandler;
import com.sellalia.common.receiver.NetworkChangedReceiver;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.utils.CrashHandler;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.litepal.LitePalApplication;

public class QlMobileApp {

    /**
     * Seeds the saved field-id list only once: the "txbj_is_save" flag is set after saving, so
     * later launches keep whatever list has since been stored. It also assigns spUtils, which
     * initHybjFiled reads.
     */
    private void initTxbjFiled() {
        spUtils = SpUtils.getInstance(mContext);
        boolean is_save = spUtils.getBoolean("txbj_is_save");
        if (!is_save) {
            List<Integer> list = new ArrayList<>();
            list.add(5);
            list.add(17);
            list.add(23);
            list.add(6);
            list.add(160);
            list.add(72);
            list.add(73);
            list.add(182);
            list.add(178);
            list.add(179);
            list.add(177);
            list.add(180);
            list.add(181);
            list.add(171);
            list.add(183);
            list.add(172);
            list.add(173);
            list.add(174);
            list.add(175);
            list.add(176);
            spUtils.saveTxbjFields(list);
            spUtils.putBoolean("txbj_is_save", true);
        }
    }

    /**
     * Same one-time seeding for the second list under its own flag; it reads spUtils without a
     * null check, so it must run after spUtils is assigned, as init arranges.
     */
    private void initHybjFiled() {
        boolean hybj_is_save = spUtils.getBoolean("hybj_is_save");
        if (!hybj_is_save) {
            List<Integer> list = new ArrayList<>();
            list.add(5);
            list.add(17);
            list.add(23);
            list.add(6);
            list.add(160);
            list.add(72);
            list.add(73);
            list.add(182);
            list.add(178);
            list.add(179);
            list.add(177);
            list.add(180);
            list.add(181);
            list.add(171);
            list.add(183);
            list.add(172);
            list.add(173);
            list.add(174);
            list.add(175);
            list.add(176);
            spUtils.saveHybjFields(list);
            spUtils.putBoolean("hybj_is_save", true);
        }
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static QlMobileApp mQlMobileApp;

    //------------------------------------------------------------------------------
    public String RzIp;
    public String HqIp;
    public String QqIp;
    public String GpIp;
    public SpUtils spUtils;
    public boolean isForTxbj = false;
    /*
    * 是否开启日志log,true则开启日志
    * */
    private boolean IsDebug = true;
    private boolean IsSDK = true;

    private Context mContext;
    public ConnectAddress mConnectAddress;

    public List<Activity> mActivityList = new ArrayList<Activity>();

    public ReceiveHandler mHqNet,mHqNet1;         //行情网络
    public TradeConnection mTradeqqNet;     //期权交易网络
    public TradeClient mTradegpNet;     //股票交易网络
    public SocketConnection mTradeqhNet;    //期货交易网络
    /**
     * Each address array is paired with the count of the same suffix below; the init methods set
     * both together, with the count equal to the array length.
     */
    public String[] mAddress_hq,mAddress_QQ,mAddress_GP,mAddress_QH, mAddress_Certify, mAddress_message;
    public int mAddrNum_hq,mAddrNum_QQ,mAddrNum_GP,mAddrNum_QH, mAddrNum_Certify, mAddrNum_message;
    public String IMEI = "NoPermissionGetIMEI",IMSI = "NoPermissionGetIMSI",echoInfo;
    public long lastTimeQQ = 0,lastTimeGP = 0;
    public boolean IsQQTimeOut = false,IsGPTimeOut = false;
    public String notificationMsg; //全局消息
    public String fieldPMDTxt;
    public static boolean isShow = false;

    public boolean IsBackground = false,IsShowImportNotice = false,IsShowRiskTip = false;
    public boolean qqSdxEnable = true, gpSdxEnable = true;
    public boolean isTradeLogin = false, isqqReconnect = true;
    public boolean isGpLogin = false, isgpReconnect = true;
    public boolean isFuturesLogin = false;
    public static boolean isMove = false;

    public List<StockItem> lstStock = new ArrayList<>();
    public int position = 0;
    public int COUNTQQ = 0,COUNTGP = 0;
    public TradeParamBean trade = new TradeParamBean();
    public AccountInfo qqAccountInfo = new AccountInfo();
    public AccountInfo gpAccountInfo = new AccountInfo();
    public String passport = ""; //用户凭证
    public String gpLoginInfo = "", qqLoginInfo = ""; //交易登录请求(含密码)的JSON, 断线重登用, 只在内存里

    public StockList mTMenu = new StockList();
    public List<StockInfo> mStockInfos = new ArrayList<>();
    public List<TrendInfo> mTrendInfos = new ArrayList<>();
    public ArrayList<KLineData> mKLineInfo = new ArrayList<>();
    public ListResult kLineData = new ListResult();
    public List<StockOrder> mZxStockInfos = new ArrayList<>();
    public String QQZJZH = "",GPZJZH = "";//期权资金账号,股票资金账号
    public boolean isPurchase = true, isMarket = true;//期权是认购还是认沽 true 是 认购方向
    public String ProgressTimeQQ = "30",ProgressTimeGP = "30";//期权，股票交易超时时间
    public String fileVersion = " ";
    public List<OrderSpec> mZxStockInfosOld = new ArrayList<>();//兼容以前的自选股数据
    public String yybCode = " ";//营业部代码

    public int pkgNum = 5;
    public String dishPrice = "";
    public static byte queryCodeType; //查询股票类型
    public PermissionConfig mConfigInfo;   //客户权限规则说明类

    //----------加载配置文件的路径 begin---------
    private static final String CONFIGPATH = "qlmobile.cfg";  //经纪商配置文件
    private static final String TRADEPATH = "trade.cfg";  //交易连接配置文件
    private static final String TRADEZTPATH = "trade_zhongtai.cfg";  //交易连接配置文件
    public static final String HQ_LIST_INI = "gphqlist.ini";    //沪深京行情配置
    public static final String FUTURES_INI = "futures.ini";    //期货行情配置
    public static final String TRADECFG = "trade_server.ini";    //服务器交易连接配置
    public static final String FUTURES_TRADE_INI = "futures_trade.ini";    //期货交易连接配置
    public PairBean mBrokersInfo = null; //经纪商的id,
    public int LoginWay = 0; //从哪里登录 0-默认及自选股页面  1-交易
    private IniFile mTradeIniFile = null;   //记录经纪商id交易配置文件
    private IniFile mFuturesIni = null;   //记录经纪商id期货交易配置文件

    //----------加载配置文件的路径 end-------------
    private QlMobileApp() {
    }

    public static QlMobileApp getInstance() {
        if (mQlMobileApp == null) {
            mQlMobileApp = new QlMobileApp();
        }
        return mQlMobileApp;
    }

    /**
     * Order matters here: spUtils.init runs before any read, checkList before ResaveAddr, and
     * ResaveAddr for "addr_attestation" before initCertifyNet, which builds its client from that
     * merged list. The context must be an Application, since it is cast for
     * ForegroundTimeoutMonitor.register.
     */
    public void init(Context context) {

        mContext = context;

        RzIp = "RzIp";
        HqIp = "HqIp";
        QqIp = "QqIp";
        GpIp = "GpIp";

        spUtils = SpUtils.getInstance(mContext);
        spUtils.init();
        // 登录请求(含密码)只留在内存里; 以前存进配置文件的删掉
        spUtils.remove("gplogin_info");
        spUtils.remove("qqlogin_info");

        spUtils.checkValue("txbj_menu");
        spUtils.checkList("addr_attestation");
        spUtils.checkList("addr_hq");
        spUtils.checkList("addr_trade_qq");
        spUtils.checkList("addr_trade_gp");

        ResaveAddr("addr_attestation", RzIp);
        ResaveAddr("addr_hq", HqIp);
        ResaveAddr("addr_trade_qq", QqIp);
        ResaveAddr("addr_trade_gp", GpIp);
        // IsDebug starts true, so the crash handler is installed only if IsPrintLog(false) was
        // called before init.
        if (!IsDebug) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(mContext);
        }
        initCertifyNet();
        initTxbjFiled();
        initHybjFiled();
        // initZxData runs twice. A second pass that falls into the old-format branch replaces the
        // list from the first pass with the converted entries.
        initZxData();
        LitePalApplication.initialize(mContext);
        mConnectAddress = new ConnectAddress();
        initZxData();
        // Stores the always-login string as the default only when nothing is saved yet, so a
        // stored choice survives restarts.
        if (TextUtils.isEmpty(spUtils.getString(SETTING_LOGIN_TIME))) {
            spUtils.putString(SETTING_LOGIN_TIME, context.getResources().getString(R.string.always_login));
        }
        registerNetListener(context);
        ForegroundTimeoutMonitor.register((Application) context);
    }

    /**
     * Parses the broker config file anew on each call; nothing is cached, so callers needing
     * several values should keep the returned object.
     */
    public IniFile getQLMobileMIniFile(){
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, CONFIGPATH));
        return mIniFile;
    }

    /**
     * Joins three groups with ";" in the order quote (type 1), option trade (type 2) and certify
     * (type 6), each built from the broker config file.
     */
    public String getAddresWithName(){

        StringBuilder sb = new StringBuilder();
        appendAddressString("HqIp", "addr", sb, "1");
        sb.append(";");
        appendAddressString("QqIp", "addr", sb, "2");
        sb.append(";");
        appendAddressString("RzIp", "addr", sb, "6");
        return sb.toString();
    }

    /**
     * Produces "type=<type>," then one entry per ipN line; for num 2 the shape is
     * "type=1,addr1=<ip>|<port>|1,addr2=<ip>|<port>|1", with ip and port taken as fields 1 and 2
     * of the '|'-separated line by QuoteUtils.getField. Each call re-reads the config file, and
     * num missing gives just "type=<type>,".
     */
    private void appendAddressString(String name, String key, StringBuilder sb, String type) {
        IniFile mIniFile = getQLMobileMIniFile();
        int count = mIniFile.getInt(name, "num", 0);
        sb.append("type=");
        sb.append(type);
        sb.append(",");
        for (int i = 0; i < count; i++) {
            String text = mIniFile.getString(name, "ip" + (i + 1), "");
            String mKeyStr = key + (i + 1);
            String ipAdd = QuoteUtils.getField(text, 1, '|');
            String port = QuoteUtils.getField(text, 2, '|');
            // When the ip field is empty, the "addrN=" key and ip are left out, but the port and
            // the trailing "|1" are still appended.
            if(!TextUtils.isEmpty(ipAdd)) {
                sb.append(mKeyStr);
                sb.append("=");
                sb.append(ipAdd);
                sb.append("|");
            }
            sb.append(port);
            sb.append("|");
            sb.append("1");
            if(i != count - 1){
                sb.append(",");
            }
        }
    }


    /**
     * Reads a string from this package's manifest meta-data; returns null when the package lookup
     * throws NameNotFoundException.
     */
    public String getMetaData(String key) {
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.toString());
            return null;
        }
    }

    public void EntrySdkHomePage(Context context) {
        Intent intent = new Intent(context, QLMainActivityNew.class);
        context.startActivity(intent);
    }

    public void IsPrintLog(boolean isDebug) {
        IsDebug = isDebug;
    }

    public boolean getIsDebug() {
        return IsDebug;
    }

    public void SetOpenSdk(boolean isDebug) {
        IsSDK = isDebug;
    }

    /**
     * Requires init to have run, since PermissionConfig is built from this instance; the two trade
     * flags are copied from it at call time.
     */
    public void initQlmobileCfg() {
        mConfigInfo = new PermissionConfig(this);
        qqSdxEnable = mConfigInfo.isQqSdxEnabled();
        gpSdxEnable = mConfigInfo.isGpSdxEnabled();
    }

    public boolean getIsOpenSdk()
    {
        return IsSDK;
    }

    private static final String SETTING_LOGIN_TIME = "SETTING_LOGIN_TIME";

    /**
     * Reads the watchlist JSON under "zx_data"; an empty value leaves mZxStockInfos as it was. If
     * the JSON does not parse as List<StockOrder>, it is parsed again as the older List<OrderSpec>
     * and each entry's fields are copied across; an exception from that second parse is not caught
     * here.
     */
    private void initZxData(){
        String jsonStr = spUtils.getString("zx_data");
        Gson gson = new Gson();
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        try {
            mZxStockInfos = gson.fromJson(jsonStr, new TypeToken<List<StockOrder>>(){}.getType());

        }catch (Exception e){
            // 旧格式的自选股数据，逐条转换为新格式
            mZxStockInfosOld = gson.fromJson(jsonStr, new TypeToken<List<OrderSpec>>(){}.getType());
            // A null result from the old-format parse leaves mZxStockInfos untouched.
            if(mZxStockInfosOld != null){
                mZxStockInfos = new ArrayList<>();
                StockOrder orderSpec = null;
                for (OrderSpec item : mZxStockInfosOld){
                    orderSpec = new StockOrder();
                    orderSpec.code = item.code;
                    orderSpec.name = item.name;
                    orderSpec.market = item.market;
                    orderSpec.selected = item.selected;
                    orderSpec.remark = item.remark;
                    orderSpec.min = item.min;
                    orderSpec.max = item.max;
                    orderSpec.enabled = item.enabled;
                    // Entries are added to a fresh list, so the converted items replace any
                    // earlier contents.
                    mZxStockInfos.add(orderSpec);
                }
            }
        }
    }

    /**
     * Builds a comma-terminated string of market followed by name, with markets 1 and 2
     * zero-padded: market 1 and name "ABC" give "01ABC,", market 12 gives "12ABC,". An empty
     * watchlist yields "".
     */
    public String getZxCodeList(){
        StringBuilder stringBuilder = new StringBuilder();
        for (StockOrder info : mZxStockInfos){
            if (info.market == 1 || info.market == 2){
                stringBuilder.append("0"+ info.market).append(info.name).append(",");
            }else {
                stringBuilder.append(info.market).append(info.name).append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns "qsdm" from the login section, or 0 when the key is missing.
     */
    public int getQSIDFromMIniFile() {
        int id = getMIniFile().getInt("login", "qsdm", 0);
        return id;
    }

    public IniFile getMIniFile() {
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, CONFIGPATH));
        return mIniFile;
    }

    public IniFile getTradMIniFile() {
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, TRADEPATH));
        return mIniFile;
    }
    /**
     * Chooses between the bundled trade_server.ini and a downloaded copy in the files directory.
     * The "ver" values are compared as strings, so the downloaded file wins only when its version
     * sorts after the bundled one, e.g. "2.1" over "2.0"; equal versions or a missing file give
     * the bundled one.
     */
    public IniFile getTradeConfigure() {
        //当前assets目录下面的服务器配置文件的版本号
        IniFile localTradeIniFile = new IniFile(mContext, TRADECFG);
        String localTradeIniVer = localTradeIniFile.getString("base",
                "ver", "");
        // Taken from the bundled file, whichever file is returned.
        IsShowImportNotice = "yes".equals(localTradeIniFile.getString("login", "是否显示重要通告", ""));
        IniFile tradeIniFile = null;

        File file = new File(mContext.getFilesDir(), TRADECFG);
        if (file.exists() && file.isFile()) {
            tradeIniFile = new IniFile();
            tradeIniFile.loadFile(mContext, TRADECFG);
            String tradeIniVer = tradeIniFile.getString("base",
                    "ver", "");
            Logger.info("initCfgINI--->本地配置文件版本号 = "
                    + localTradeIniVer + ", 服务器配置文件版本号 = " + tradeIniVer);
            if (tradeIniVer.compareTo(localTradeIniVer) > 0) {
                Logger.info("initCfgINI--->目前使用服务器配置文件");
                return tradeIniFile;
            } else {
                Logger.info("initCfgINI--->目前本地服务器配置文件");
                return localTradeIniFile;
            }
        } else {
            Logger.info("initCfgINI--->目前本地服务器配置文件");
            return localTradeIniFile;
        }
    }

    /**
     * Caches the first result. A broker code picks a per-broker file, e.g. code "12" reads
     * "trade_server12.ini"; otherwise the versioned choice from getTradeConfigure is used. Setting
     * mBrokersInfo after the first call has no effect until resetConfigurationFile or a successful
     * saveConfigFile clears the cache.
     */
    public IniFile getTradeCfg() {
        if(mTradeIniFile == null) {
            mTradeIniFile = new IniFile();
            if (mBrokersInfo != null) {
                String iniName = "trade_server" + mBrokersInfo.code + ".ini";
                Logger.info("QLMobileApp", "读取配置文件:" + iniName);
                mTradeIniFile.parse(mTradeIniFile.readText(mContext, iniName));
            } else {
                mTradeIniFile = getTradeConfigure();
            }
        }
        return mTradeIniFile;
    }

    public IniFile getTradZtMIniFile() {
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, TRADEZTPATH));
        return mIniFile;
    }

    /**
     * Cached on first call and not cleared anywhere in this class, so resetConfigurationFile does
     * not reload it.
     */
    public IniFile getFuturesTradeCfg() {
        if(mFuturesIni == null) {
            mFuturesIni = new IniFile();
            mFuturesIni.parse(mFuturesIni.readText(mContext, FUTURES_TRADE_INI));
        }
        return mFuturesIni;
    }

    //----------------------------------获取联网地址begin------------------------------
    public ReceiveHandler mMessageNet;

    //初始化认证连接地址
    private void initCertifyNet() {
        // Copies the saved certify list into an array; an empty list gives a zero-length array and
        // count 0, which are still passed to the client.
        List<String> certifyList;
        if (spUtils == null)
            spUtils = SpUtils.getInstance(mContext);
        certifyList = spUtils
                .getList("addr_attestation");
        String[] certifyArrays = new String[certifyList.size()];
        if (certifyList.size() > 0)
            for (int i = 0; i < certifyList.size(); i++)
                certifyArrays[i] = certifyList.get(i);
        mCertifyNet = new PacketClient(this);
        mAddress_Certify = certifyArrays;
        mAddrNum_Certify = mAddress_Certify.length;
        mCertifyNet.setCodes(mAddress_Certify, mAddrNum_Certify);
    }

    public PacketClient mCertifyNet;

    //初始化消息推送地址
    public void initMessageNet(List<String> messageList) {
        ConnectionManager.getInstance().getMessageClient();
    }

    //初始化期权交易连接地址
    public void initQqTradeNet(List<String> qqTradeList) {
        // A null or empty list leaves any existing mTradeqqNet in place and only logs.
        if (qqTradeList != null && qqTradeList.size() != 0) {
            // set up before it is published: the reconnect thread builds it while the main thread
            // sends on mTradeqqNet
            TradeConnection qqNet = new TradeConnection(this);
            if (spUtils == null) {
                spUtils = SpUtils.getInstance(mContext);
            }
            // Narrows the list to the single saved "select_addr_trade_qq" entry when one matches;
            // otherwise all addresses are kept.
            qqTradeList = getAddrList(qqTradeList,
                    spUtils.getString("select_addr_trade_qq"));
            mAddrNum_QQ = qqTradeList.size();
            mAddress_QQ = new String[mAddrNum_QQ];
            int i = 0;
            for (String address : qqTradeList) {
                Logger.debug("期权交易地址---->" + address);
                mAddress_QQ[i] = address;
                i++;
            }
            qqNet.setAddresses(mAddress_QQ, mAddrNum_QQ);
            mTradeqqNet = qqNet;
        } else {
            Logger.error("=========无期权交易连接地址========");
        }
    }

    //初始化普通交易连接地址
    public void initGpTradeNet(List<String> gpTradeList) {
        // Same flow as the option path, narrowed by the saved "select_addr_trade_gp" entry; a null
        // or empty list leaves any existing mTradegpNet and only logs.
        if (gpTradeList != null && gpTradeList.size() != 0) {
            mTradegpNet = new TradeClient(this);
            if (spUtils == null) {
                spUtils = SpUtils.getInstance(mContext);
            }
            gpTradeList = getAddrList(gpTradeList,
                    spUtils.getString("select_addr_trade_gp"));
            mAddrNum_GP = gpTradeList.size();
            mAddress_GP = new String[mAddrNum_GP];
            int i = 0;
            for (String address : gpTradeList) {
                Logger.debug("股票交易地址---->" + address);
                mAddress_GP[i] = address;
                i++;
            }
            mTradegpNet.setArgumentList(mAddress_GP, mAddrNum_GP);
        } else {
            Logger.error("=========无期权交易连接地址========");
        }
    }

    //初始化期货连接地址
    public void initQhTradeNet(List<String> qhTradeList) {
        // Uses every given address with no saved-selection narrowing, then passes the array and
        // count to sortAddresses.
        if (qhTradeList != null && qhTradeList.size() != 0) {
            mTradeqhNet = new SocketConnection(this);
            mAddrNum_QH = qhTradeList.size();
            mAddress_QH = new String[mAddrNum_QH];
            int i = 0;
            for (String address : qhTradeList) {
                Logger.debug("期货交易地址---->" + address);
                mAddress_QH[i] = address;
                i++;
            }
            mTradeqhNet.sortAddresses(mAddress_QH, mAddrNum_QH);
        } else {
            Logger.error("=========无期货交易连接地址========");
        }
    }

//----------------------------------获取联网地址end--------------------------------

    /**
     * 清除所有activity
     */
    public void clearActivityList() {
        // Finishes each registered activity, then empties the list so the finished activities are
        // no longer referenced.
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }

    /**
     * 退出App
     */
    public void ExitApp() {
        // Activities are finished first so they close before the process ends.
        clearActivityList();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 将二进制数据以指定编码转换成字符串后再保存到配置文件中
     *
     * @param fileName    配置文件名
     * @param fileData    配置文件二进制数据
     */
    public void saveConfigFile(String fileName, byte[] fileData) {
        // Decodes the bytes with the "UNICODE" charset, then writes 0xFEFF with write(int)
        // followed by the text's bytes in the platform default charset, into a private file of
        // that name in the files directory, replacing any old one.
        Logger.error("trade", "saveConfigFile--->fileName = " + fileName);

        FileOutputStream tradeIni = null;
        try {
            tradeIni = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Logger.error(e.toString());
            return;
        }

        String fileDataStr = EncodingUtils.getString(fileData, "UNICODE");
        try {
            tradeIni.write(0xFEFF);
            tradeIni.write(fileDataStr.getBytes());
        } catch (IOException e) {
            Logger.error(e.toString());
            return;
        }

        try {
            tradeIni.close();
            Logger.info("initCfgINI--->服务器配置文件下载完成!");
            // Clearing the cache only after a successful close makes the next getTradeCfg reload,
            // so a newer downloaded trade_server.ini can take effect; an earlier failure returns
            // with the old cache kept.
            mTradeIniFile = null;
        } catch (IOException e) {
            Logger.error(e.toString());
            return;
        }
    }

    /**
     * 获取沪深京行情信息配置表
     *
     * @return
     */
    public IniFile getStockHqCfg(){
        // Like the other INI getters, re-parses on each call.
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, HQ_LIST_INI));
        return mIniFile;
    }
    /**
     * 获取期货行情信息配置表
     *
     * @return
     */
    public IniFile getFuturesCfg(){
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(mContext, FUTURES_INI));
        return mIniFile;
    }

    /**
     * 将配置文件句柄至null
     */
    public void resetConfigurationFile() {
        // Only the trade config cache is cleared; the futures cache stays.
        if (mTradeIniFile != null) {
            mTradeIniFile = null;
        }
    }

    /**
     * 产生地址库
     */
    private List<String> getAddrList(List<String> addressList,
                                     String curDetail) {
        // Returns the first address containing curDetail as a one-item list; with no match or an
        // empty curDetail it returns the input list itself. E.g. ["a|1","b|2"] with "b|2" gives
        // ["b|2"].
        List<String> returnList = new ArrayList<String>();
        if (!TextUtils.isEmpty(curDetail)) {
            for (String string : addressList) {
                if (string.contains(curDetail)) {
                    returnList.add(string);
                    break;
                }
            }
        }
        if (returnList.size() == 0) {
            return addressList;
        } else {
            return returnList;
        }
    }

    public List<String> ResaveAddr(String addrName,String key){
        IniFile file = getMIniFile();
        List<String> addrNameList = spUtils.getList(addrName);
        Map<String ,String> map = new HashMap<>();
        for (String item : addrNameList){
            // Blank or whitespace-only saved entries are dropped here.
            if(!TextUtils.isEmpty(item) && !TextUtils.isEmpty(item.trim())){
                String[] fields = item.split("\\|");
                map.put(fields[0], item);
            }
        }
        int addrNum = file.getInt(key, "num", 0);
        for (int i = 0; i < addrNum; i++) {
            String addr = file.getString(key, "ip" + (i + 1), "");
            String[] fields = addr.split("\\|");
            map.put(fields[0], addr);
        }
        addrNameList.clear();
        for (Map.Entry<String ,String> item : map.entrySet()){
            addrNameList.add(item.getValue());
        }
        map.clear();
        spUtils.putList(addrNameList, addrName);
        return addrNameList;
    }

    /**
     * 注册网络状态监听广播
     * @param context
     */
    private void registerNetListener(Context context) {
        // Each call registers another receiver; init is the only caller in this class.
        NetworkChangedReceiver netStateReceiver = new NetworkChangedReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(netStateReceiver, filter);
    }

    /**
     * 获取全局上下文
     * @return
     */
    public Context getContext(){
        return mContext;
    }

    public void initHqNet(List<String> hqList) {
        ConnectionManager.getInstance().getHqClient();
    }

}
