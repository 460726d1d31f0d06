package com.sellalia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息: IMEI/IMSI, 设备标识, 网卡地址, IP, 网络状态. 取不到的值为空串.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /** 本进程内生成的设备标识, 取不到设备标识时使用 */
    private static String sLocalId;

    public static String getImei(Context context) {
        // Missing permission or telephony service gives an empty string, never null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Logger.error(TAG, "getImei: " + e.toString());
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            Logger.error(TAG, "getImsi: " + e.toString());
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no connectivity service or no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 本地生成的设备标识 (本进程内不变)
     */
    public static synchronized String getDeviceId() {
        // A UUID without dashes: 32 hex characters, generated again in each new process.
        if (sLocalId == null) {
            sLocalId = UUID.randomUUID().toString().replace("-", "");
        }
        return sLocalId;
    }

    /**
     * 设备的 ANDROID_ID, 取不到时为本地生成的标识
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the process-local id, which differs between app
        // launches.
        return id == null || id.isEmpty() ? getDeviceId() : id;
    }

    public static String getMacAddress(Context context) {
        // The value the Wi-Fi service reports is returned as is. Null or an exception gives an
        // empty string.
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            Logger.error(TAG, "getMacAddress: " + e.toString());
            return "";
        }
    }

    /**
     * 本机的 IPv4 地址 (第一个非回环地址)
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces are taken in the order the system lists them. The first non-loopback IPv4
            // address is returned, and IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getIpAddress: " + e.toString());
        }
        return "";
    }

    /**
     * 终端信息: 厂商 型号,系统版本
     */
    public static String getDeviceInfo(Context context) {
        // Format is "<manufacturer> <model>,Android <release>", with a space before the model and
        // a comma before Android.
        return Build.MANUFACTURER + " " + Build.MODEL + ",Android " + Build.VERSION.RELEASE;
    }
}
