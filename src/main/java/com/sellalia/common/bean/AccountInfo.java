/*
 * Turns a broker account's login reply into in-memory state. readBasicInfo copies numbered fields
 * from a RecordTable into the BasicInfo holder and splits its login-type text into LoginType
 * entries. readShareholders rebuilds the shareholder list from a second table, and readStatuses
 * then matches rows of a RecordTable2 against that list to set each holder's status. The find
 * methods search the list in order, so readShareholders must run before readStatuses and before
 * any lookup, or they see an empty or stale list. All state sits in public mutable fields and
 * lists that the read methods rewrite in place, with no locking.
 */
package com.sellalia.common.bean;

import android.text.TextUtils;

import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock Broker Entity
 *
 */
public class AccountInfo {
    /**
     * Created once and overwritten field by field on each readBasicInfo call; the fields that
     * method never assigns (type, level, accountType, agreementText, authCode, authType, isTa)
     * keep whatever callers last set.
     */
    public BasicInfo basicInfo = new BasicInfo();
    /**
     * Filled only by readShareholders and updated in place by readStatuses; lookups walk it in
     * insertion order, so when ids repeat the first matching holder wins unless findUniqueName
     * picks by isPrimary.
     */
    public List<Shareholder> shareholders = new ArrayList<>();
    /**
     * Rebuilt on every readBasicInfo call from loginTypeText; it is cleared first, so it ends up
     * empty when that text is null or empty.
     */
    public List<LoginType> loginTypeList = new ArrayList<>();
    public List<LoginType> stockList = new ArrayList<>();

    /**
     * 读取交易账号基本信息
     *
     * @param record 交易账号基本信息
     */
    public void readBasicInfo(RecordTable record) {
        record.seekFirst();
        basicInfo.accountId = record.getString(1);
        basicInfo.clientName = record.getString(23);
        basicInfo.branchName = record.getString(4);
        // orderLimit and cancelLimit are the only integer reads here; apart from the two booleans,
        // every other field is kept as text, so callers compare or parse the strings themselves.
        basicInfo.orderLimit = record.getInt(34);
        basicInfo.cancelLimit = record.getInt(35);
        basicInfo.quota = record.getString(50);
        basicInfo.accountStatus = record.getString(21);
        basicInfo.tradeStatus = record.getString(56);
        basicInfo.fundStatus = record.getString(59);
        basicInfo.loginCount = record.getString(57);
        basicInfo.loginStatus = record.getString(58);
        basicInfo.language = record.getString(86);
        basicInfo.tradePassword = record.getString(100);
        basicInfo.moneyPassword = record.getString(101);
        basicInfo.riskInfo = record.getString(102);
        basicInfo.priority = record.getString(103);
        basicInfo.ownerName = record.getString(104);
        basicInfo.ownerId = record.getString(105);
        basicInfo.ownerPhone = record.getString(106);
        basicInfo.ownerAddress = record.getString(107);
        basicInfo.reserved1 = record.getString(108);
        basicInfo.reserved2 = record.getString(109);
        basicInfo.loginTypeText = record.getString(110);
        basicInfo.customerType = record.getString(64);
        basicInfo.memo = record.getString(65);
        basicInfo.departmentCode = record.getString(115);
        basicInfo.branchCode = record.getString(115);
        basicInfo.extraCode = record.getString(116);
        basicInfo.flags = record.getString(111);
        basicInfo.departmentName = record.getString(115);

        basicInfo.phone = record.getString(120);
        basicInfo.email = record.getString(121);
        basicInfo.riskLevel = record.getString(122);
        basicInfo.enabled = "0".equals(record.getString(123));
        basicInfo.lastLoginInfo = record.getString(124);
        basicInfo.lastLoginIp = record.getString(57);
        basicInfo.lastLoginMac = record.getString(58);
        basicInfo.remark = record.getString(126);
        // The brokers' login screens read these after the login: notices, risk and agreement
        // prompts and the password flags, from field 130 on ("1" turns signEnabled on).
        basicInfo.accountHint = record.getString(130);
        basicInfo.accountNotice = record.getString(131);
        basicInfo.accountRisk = record.getString(132);
        basicInfo.agreementCode = record.getString(133);
        basicInfo.agreementContent = record.getString(134);
        basicInfo.agreementHint = record.getString(135);
        basicInfo.agreementNotice = record.getString(136);
        basicInfo.agreementType = record.getString(137);
        basicInfo.assessmentText = record.getString(138);
        basicInfo.autoLogin = record.getString(139);
        basicInfo.autoRisk = record.getString(140);
        basicInfo.bindInfo = record.getString(141);
        basicInfo.confirmCode = record.getString(142);
        basicInfo.confirmContent = record.getString(143);
        basicInfo.confirmContentExtra = record.getString(144);
        basicInfo.confirmText = record.getString(145);
        basicInfo.confirmTextExtra = record.getString(146);
        basicInfo.confirmUrl = record.getString(147);
        basicInfo.defaultPwdFlag = record.getString(148);
        basicInfo.dialogButton = record.getString(149);
        basicInfo.dialogMode = record.getString(150);
        basicInfo.dynamicComment = record.getString(151);
        basicInfo.dynamicEvalText = record.getString(152);
        basicInfo.dynamicEvaluation = record.getString(153);
        basicInfo.dynamicRiskInfo = record.getString(154);
        basicInfo.errorMessage = record.getString(155);
        basicInfo.evaluationContent = record.getString(156);
        basicInfo.evaluationInfo = record.getString(157);
        basicInfo.evaluationTip = record.getString(158);
        basicInfo.extendInfo = record.getString(159);
        basicInfo.hint = record.getString(160);
        basicInfo.hintContent = record.getString(161);
        basicInfo.hintText = record.getString(162);
        basicInfo.initPwdFlag = record.getString(163);
        basicInfo.isDefaultPwd = record.getString(164);
        basicInfo.isOpen = record.getString(165);
        basicInfo.loginFlag = record.getString(166);
        basicInfo.loginMode = record.getString(167);
        basicInfo.loginNotice = record.getString(168);
        basicInfo.mutualButtons = record.getString(169);
        basicInfo.mutualFlag = record.getString(170);
        basicInfo.mutualInfo = record.getString(171);
        basicInfo.mutualTitle = record.getString(172);
        basicInfo.mutualUrl = record.getString(173);
        basicInfo.needChangeCommand = record.getString(174);
        basicInfo.needModifyPwd = record.getString(175);
        basicInfo.newAccountFlag = record.getString(176);
        basicInfo.notice = record.getString(177);
        basicInfo.noticeButton = record.getString(178);
        basicInfo.noticeButtons = record.getString(179);
        basicInfo.noticeContent = record.getString(180);
        basicInfo.noticeText = record.getString(181);
        basicInfo.openAccountFlag = record.getString(182);
        basicInfo.pendingFlag = record.getString(183);
        basicInfo.protocolInfo = record.getString(184);
        basicInfo.pwdExpired = record.getString(185);
        basicInfo.pwdResetFlag = record.getString(186);
        basicInfo.reportFlag = record.getString(187);
        basicInfo.reservedInfo = record.getString(188);
        basicInfo.resetPwdFlag = record.getString(189);
        basicInfo.riskAction = record.getString(190);
        basicInfo.riskAnswerFlag = record.getString(191);
        basicInfo.riskButtons = record.getString(192);
        basicInfo.riskCheckMode = record.getString(193);
        basicInfo.riskCode = record.getString(194);
        basicInfo.riskConfirm = record.getString(195);
        basicInfo.riskConfirmFlag = record.getString(196);
        basicInfo.riskCreateType = record.getString(197);
        basicInfo.riskFlag = record.getString(198);
        basicInfo.riskForce = record.getString(199);
        basicInfo.riskForceFlag = record.getString(200);
        basicInfo.riskMode = record.getString(201);
        basicInfo.riskOption = record.getString(202);
        basicInfo.riskReportFlag = record.getString(203);
        basicInfo.riskResultFlag = record.getString(204);
        basicInfo.riskSubmit = record.getString(205);
        basicInfo.riskSubmitFlag = record.getString(206);
        basicInfo.riskTitle = record.getString(207);
        basicInfo.riskType = record.getString(208);
        basicInfo.riskUrl = record.getString(209);
        basicInfo.sdxContent = record.getString(210);
        basicInfo.sdxMode = record.getString(211);
        basicInfo.sendFlag = record.getString(212);
        basicInfo.sendRiskResultFlag = record.getString(213);
        basicInfo.signEnabled = "1".equals(record.getString(214));
        basicInfo.signResult = record.getString(215);
        basicInfo.smsFlag = record.getString(216);
        basicInfo.smsVerifyFlag = record.getString(217);
        basicInfo.specialLogin = record.getString(218);
        basicInfo.surveyFlag = record.getString(219);
        basicInfo.tip = record.getString(220);
        basicInfo.yhqz = record.getString(221);


        // Clearing first makes a second call replace the list instead of appending duplicate
        // entries.
        loginTypeList.clear();
        if (!TextUtils.isEmpty(basicInfo.loginTypeText)) {
            Logger.debug("mBasicInfo.loginType===" + basicInfo.loginTypeText);
            // The text holds '|'-separated entries of the form key=v1,v2 with 0x-prefixed hex
            // numbers; the bar is escaped because split takes a regex. Example: "0x1=0x2,0x3|0x4"
            // gives two entries, the first with code 1 and values {2, 3}, the second with code 4
            // and values left null.
            String[] temList = basicInfo.loginTypeText.split("\\|");
            for (String text : temList) {
                if (!TextUtils.isEmpty(text)) {
                    String[] arrList = text.split("=");
                    LoginType loginType = new LoginType();
                    // The entry joins the list before its fields are filled, so it stays in the
                    // list with code and loginType set even when reading its values fails below.
                    loginTypeList.add(loginType);
                    loginType.loginType = arrList[0];
                    loginType.code = parseHex(arrList[0], "0x");
                    // Any exception while reading the values part, such as an entry with no '=' so
                    // that arrList[1] does not exist, is swallowed and leaves values null; a bad
                    // hex number never reaches this catch because parseHex returns 0 for it.
                    try {
                        String[] values = arrList[1].split(",");
                        loginType.values = new int[values.length];
                        for (int j = 0; j < values.length; j++) {
                            loginType.values[j] = parseHex(values[j], "0x");
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns 0 unless the text contains the prefix; otherwise it removes every occurrence of the
     * prefix and parses the rest as base 16. Examples: "0x1A" gives 26, "1A" gives 0 because it
     * has no prefix, and "0xZZ" or "0x80000000" (too large for an int) print a
     * NumberFormatException and return 0.
     */
    private int parseHex(String text, String prefix) {
        String digits = "0";
        int value = 0;
        try {
            if (text.toLowerCase().contains(prefix)) {
                digits = text.replace(prefix, "");
                value = Integer.valueOf(digits, 16);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取交易账号多条股东记录
     *
     * @param record 股东记录
     */
    public void readShareholders(RecordTable record) {
        shareholders.clear();
        // With zero rows the loop does not run and the list ends empty.
        int num = record.size();
        Logger.debug("TAG", " ----- num = " + num);
        for (int i = 0; i < num; i++) {
            record.getTailInt(i);
            Shareholder shareholder = new Shareholder();
            // Name comes from field 5, id from field 7 and market from field 6; readStatuses and
            // the find methods match holders on id and name only.
            shareholder.name = record.getString(5);
            shareholder.id = record.getInt(7);
            shareholder.market = record.getInt(6);

            // True only when field 118 reads exactly 1; findUniqueName uses it to choose among
            // holders that share an id.
            shareholder.isPrimary = record.getInt(118) == 1;
            Logger.info("股东:", shareholder.name + "");
            shareholders.add(shareholder);
        }
    }

    /**
     * 获取交易账户多条股东记录的状态
     *
     * @param recordTable 股东状态
     */
    public void readStatuses(RecordTable2 recordTable) {

        int num = recordTable.size();
        Logger.debug("TAG", " ----- num = " + num);
        for (int i = 0; i < num; i++) {
            recordTable.getTailInt(i);
            for (Shareholder shareholder : shareholders) {
                if (shareholder != null) {
                    if (shareholder.id == recordTable.getInt(22)
                            && shareholder.name.equals(recordTable.getString(190))) {
                        shareholder.status = recordTable.getString(2072);
                    }
                }
            }
        }
    }

    /**
     * Returns the name of the first holder with this id in list order, or "" when none matches;
     * unlike findUniqueName it ignores isPrimary.
     */
    public String findNameById(int id) {
        String name = "";
        for (Shareholder stk : shareholders) {
            if (id == stk.id) {
                name = stk.name;
                break;
            }
        }
        return name;
    }

    /**
     * Returns the status of the first holder with this id; the result is null if readStatuses
     * never matched that holder, while "" means no holder has the id.
     */
    public String findStatusById(int id) {
        String status = "";
        for (Shareholder stk : shareholders) {
            if (id == stk.id) {
                status = stk.status;
                break;
            }
        }
        return status;
    }

    /**
     * Counts the holders with this id, then picks one. Example: holders (7, "A", not primary) and
     * (7, "B", primary) give count 2, so "B" is returned; if neither were primary the result would
     * be "". A single holder (7, "A") returns "A", and no match returns "".
     */
    public String findUniqueName(int gddm) {
        // Find duplicate id items count
        int count = 0;
        for (Shareholder stk : shareholders) {
            if (gddm == stk.id) {
                count++;
            }
        }
        for (Shareholder stk : shareholders) {
            if (count > 1) {
                if (gddm == stk.id && stk.isPrimary) {
                    return stk.name;
                }
            } else {
                if (gddm == stk.id) {
                    return stk.name;
                }
            }
        }
        return "";
    }

    /**
     * Compares the argument with each holder's name and returns the first holder whose name is
     * equal, or null when none is; a null argument throws NullPointerException from equals.
     */
    public Shareholder findShareholder(String market) {
        for (Shareholder holder : shareholders) {
            if (market.equals(holder.name)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an AccountInfo and can only
     * be created through one; readBasicInfo fills most of its fields.
     */
    public class BasicInfo {
        public int type;
        public int level;
        public int orderLimit;
        public int cancelLimit;
        public String accountId;                  //资金账号
        public String clientName;                 //客户姓名
        public String branchCode;
        public String branchName;
        public String departmentCode;
        public String departmentName;
        public String quota;
        public String accountStatus;
        public String tradeStatus;
        public String fundStatus;
        public String loginCount;
        public String loginStatus;
        public String language;
        public String tradePassword;
        public String moneyPassword;
        public String priority;
        public String ownerName;
        public String ownerId;
        public String ownerPhone;
        public String ownerAddress;
        public String reserved1;
        public String reserved2;
        public String loginTypeText;
        public String customerType;
        public String memo;
        public String extraCode;
        public String flags;
        public String phone;
        public String email;
        public String riskLevel;
        public boolean enabled;
        /**
         * Starts as an empty string but readBasicInfo overwrites it with field 126.
         */
        public String remark = "";
        // 登录成功后由登录界面或应答填写的项
        public String accountHint;         //账户提示
        public String accountNotice;
        public String accountRisk;
        public int accountType;            //账号类型
        public String agreementCode;
        public String agreementContent;
        public String agreementHint;
        public String agreementNotice;
        public String agreementText;
        public String agreementType;
        public String assessmentText;
        public String authCode;            //认证口令/验证码
        public int authType;               //安全方式
        public String autoLogin;
        public String autoRisk;
        public String bindInfo;
        public String confirmCode;
        public String confirmContent;
        public String confirmContentExtra;
        public String confirmText;
        public String confirmTextExtra;
        public String confirmUrl;
        public String defaultPwdFlag;
        public String dialogButton;
        public String dialogMode;
        public String dynamicComment;
        public String dynamicEvalText;
        public String dynamicEvaluation;
        public String dynamicRiskInfo;
        public String errorMessage;
        public String evaluationContent;
        public String evaluationInfo;
        public String evaluationTip;
        public String extendInfo;
        public String hint;
        public String hintContent;
        public String hintText;
        public String initPwdFlag;
        public String isDefaultPwd;
        public String isOpen;
        public boolean isTa;
        public String loginFlag;
        public String loginMode;
        public String loginNotice;
        public String mutualButtons;
        public String mutualFlag;
        public String mutualInfo;
        public String mutualTitle;
        public String mutualUrl;
        public String needChangeCommand;
        public String needModifyPwd;       //"1" 需要修改密码
        public String newAccountFlag;
        public String notice;
        public String noticeButton;
        public String noticeButtons;
        public String noticeContent;
        public String noticeText;
        public String openAccountFlag;
        public String pendingFlag;
        public String protocolInfo;
        public String pwdExpired;
        public String pwdResetFlag;
        public String reportFlag;
        public String reservedInfo;
        public String resetPwdFlag;
        public String riskAction;
        public String riskAnswerFlag;
        public String riskButtons;
        public String riskCheckMode;
        public String riskCode;
        public String riskConfirm;
        public String riskConfirmFlag;
        public String riskCreateType;
        public String riskFlag;
        public String riskForce;
        public String riskForceFlag;
        public String riskInfo;            //风险提示内容
        public String riskMode;
        public String riskOption;
        public String riskReportFlag;
        public String riskResultFlag;
        public String riskSubmit;
        public String riskSubmitFlag;
        public String riskTitle;
        public String riskType;
        public String riskUrl;             //风险测评地址
        public String sdxContent;          //适当性提示内容
        public String sdxMode;
        public String sendFlag;
        public String sendRiskResultFlag;
        public boolean signEnabled;
        public String signResult;
        public String smsFlag;
        public String smsVerifyFlag;
        public String specialLogin;
        public String surveyFlag;
        public String tip;
        public String yhqz;

        /**
         * Private and only set inside toDisplayString from lastLoginInfo, so they stay null until
         * that method has seen a non-empty value.
         */
        private String lastLoginDate;
        private String lastLoginTime;
        public String lastLoginIp;
        public String lastLoginMac;
        public String lastLoginInfo;

        /**
         * Splits lastLoginInfo on a single space into date and time parts, then builds a
         * label/value block with a blank line between entries; for "d t" it shows date "d" and
         * time "t", and words after the second are dropped. When lastLoginInfo is empty, the date
         * and time from an earlier call are shown, or "null" if there was none.
         */
        public String toDisplayString() {

            //格式化显示内容
            if (!TextUtils.isEmpty(lastLoginInfo)) {
                String[] temp = lastLoginInfo.split(" ");
                lastLoginDate = temp[0];
                lastLoginTime = temp[1];
            }
            return "资金账号: " + accountId
                    + "\n\n" + "客户姓名: " + clientName
                    + "\n\n" + "上次登录日期: " + lastLoginDate
                    + "\n\n" + "上次登录时间: " + lastLoginTime
                    + "\n\n" + "上次登录IP: " + lastLoginIp
                    + "\n\n" + "上次登录MAC: " + lastLoginMac;
        }
    }


    /**
     * status stays null until readStatuses finds a row matching both id and name.
     */
    public class Shareholder {
        public String name;
        public String status;
        public int id;
        public int market;
        public boolean isPrimary;
    }


    /**
     * loginType keeps the raw key text, code its hex value from parseHex, and values the numbers
     * after '=', or null when that part is missing.
     */
    public class LoginType {
        public String loginType;
        public int code;
        public int[] values;
    }
}
