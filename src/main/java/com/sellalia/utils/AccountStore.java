package com.sellalia.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.bean.GroupInfo;

/**
 * 登录过的账户记录 (账号, 股东账户; 密码存为空) 以 JSON 存在 SharedPreferences 中,
 * 键为 QQ_Account1, GP_Account2 ...
 */
public class AccountStore {

    /**
     * 读取账户记录, 没有时为 null
     */
    public static GroupInfo load(Gson gson, SpUtils spUtils, String key) {
        String json = spUtils.getString(key);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, GroupInfo.class);
    }

    public static void save(GroupInfo info, Gson gson, SpUtils spUtils, String key) {
        spUtils.putString(key, gson.toJson(info));
    }

    public static void remove(SpUtils spUtils, String key) {
        spUtils.remove(key);
    }
}
