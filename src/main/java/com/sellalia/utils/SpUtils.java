package com.sellalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences 存取: 字符串, 整数, 布尔值, 以及以 JSON 数组保存的列表
 * (服务器地址列表 addr_*, 行情字段列表).
 */
public class SpUtils {

    private static final String TAG = "SpUtils";
    private static final String PREFS_NAME = "ql_mobile";
    /** T型报价的字段列表 */
    private static final String KEY_TXBJ_FIELDS = "txbj_fields";
    /** 合约比较的字段列表 */
    private static final String KEY_HYBJ_FIELDS = "hybj_fields";

    private static SpUtils sInstance;

    private final Context mContext;
    private SharedPreferences mPrefs;

    private SpUtils(Context context) {
        mContext = context;
        init();
    }

    public static synchronized SpUtils getInstance(Context context) {
        // The application context is preferred, so the singleton does not hold an activity. A
        // different context replaces the cached instance.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SpUtils(app);
        }
        return sInstance;
    }

    /**
     * 打开配置文件
     */
    public void init() {
        // Every instance uses the same private file, "ql_mobile".
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有保存过的值存为空串
     */
    public void checkValue(String key) {
        // A key stored with any type counts as present and is left alone.
        if (!mPrefs.contains(key)) {
            putString(key, "");
        }
    }

    /**
     * 没有保存过或读不出的列表存为空列表
     */
    public void checkList(String key) {
        try {
            // The parse only checks the value. A missing key reads as an empty string, which fails
            // the parse and is reset to "[]".
            new JSONArray(mPrefs.getString(key, ""));
        } catch (JSONException e) {
            putList(new ArrayList<String>(), key);
        }
    }

    public String getString(String key) {
        return mPrefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but reads made right after it already see the
        // new value.
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads 0; the boolean form below reads false.
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * 保存的字符串列表; 没有时为空列表 (可修改)
     */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        try {
            // With "[]" as the default, a missing key gives an empty list without logging. Text
            // that is not a JSON array is logged and also gives an empty list.
            JSONArray array = new JSONArray(mPrefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getList " + key + ": " + e.toString());
        }
        return list;
    }

    public void putList(List<String> list, String key) {
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.put(item);
        }
        // The whole list is stored as one JSON string. Order is kept.
        putString(key, array.toString());
    }

    public List<Integer> getTxbjFields() {
        return getIntList(KEY_TXBJ_FIELDS);
    }

    public void saveTxbjFields(List<Integer> fields) {
        putIntList(fields, KEY_TXBJ_FIELDS);
    }

    public List<Integer> getHybjFields() {
        return getIntList(KEY_HYBJ_FIELDS);
    }

    public void saveHybjFields(List<Integer> fields) {
        putIntList(fields, KEY_HYBJ_FIELDS);
    }

    private List<Integer> getIntList(String key) {
        List<Integer> list = new ArrayList<>();
        for (String item : getList(key)) {
            // An item that is not an integer throws NumberFormatException, which is not caught
            // here.
            list.add(Integer.valueOf(item));
        }
        return list;
    }

    private void putIntList(List<Integer> fields, String key) {
        List<String> list = new ArrayList<>();
        for (Integer field : fields) {
            list.add(String.valueOf(field));
        }
        putList(list, key);
    }
}
