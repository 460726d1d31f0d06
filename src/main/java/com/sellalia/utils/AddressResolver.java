package com.sellalia.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 在后台线程取本机网卡的硬件地址作为设备标识, 结果回到主线程.
 */
public class AddressResolver {

    private static final String TAG = "AddressResolver";

    public interface DeviceIdCallback {
        void onSuccess(String deviceId);

        void onFailure();
    }

    /**
     * Each call starts its own thread. Call resolve from a thread with a Looper-independent
     * caller, since the callback always runs on the main thread.
     */
    public static void resolve(final DeviceIdCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = hardwareAddress();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty string means no address was found or an error occurred, and is
                        // reported as onFailure.
                        if (address.isEmpty()) {
                            callback.onFailure();
                        } else {
                            callback.onSuccess(address);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * 第一个非回环网卡的硬件地址, 形如 00:11:22:AA:BB:CC; 没有时为空串
     */
    private static String hardwareAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback interfaces and those without a hardware address are skipped. The first
                // remaining one wins.
                byte[] mac = nif.isLoopback() ? null : nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %X formats a negative byte as unsigned: byte -85 gives "AB".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return "";
    }
}
