package com.welvilio.devicestate;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvilio.agent.android.util.DeviceIdUtil;
import com.welvilio.agent.android.util.FileUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 * The facts about the device that do not change while the app runs, read once by collect().
 */
final class DeviceInfoCollector {
    private final Context context;
    String osVersion;
    String appVersion;
    String channelId;
    String brandName;
    String deviceId;
    String model;
    String cpuModel;
    String cpuInstructionSet;
    String cpuHardware;
    boolean isRoot;
    String displaySize;
    String language;
    float totalMemory;// MiB
    String[] deviceIdArray;
    String customizedOsVersion;

    DeviceInfoCollector(Context context) {
        this.context = context;
    }

    void collect() {
        osVersion = Build.VERSION.RELEASE;
        appVersion = AgentImpl.getAppVersion();
        channelId = AgentConfig.getInstance().getChannelId(context);
        brandName = Build.BRAND;
        deviceId = DeviceIdUtil.getDeviceId(context);
        model = Build.MODEL;
        // The first ABI is the device's preferred one. An empty list gives an empty string.
        cpuInstructionSet = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        cpuHardware = Build.HARDWARE;
        cpuModel = readCpuModel();
        // Rooted means one of these two su binaries exists; no other location is checked.
        isRoot = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        displaySize = readDisplaySize();
        Locale locale = Locale.getDefault();
        // Example: English in the US gives "en-US", and a locale without a country gives "en-".
        language = locale.getLanguage() + "-" + locale.getCountry();
        totalMemory = readTotalMemory();
        // A single-element array holding the same id as deviceId.
        deviceIdArray = new String[] { deviceId };
        customizedOsVersion = Build.DISPLAY;
    }

    private String readDisplaySize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Width, then height, in pixels, for example "1080*2340". Any failure gives an empty
            // string.
            return metrics.widthPixels + "*" + metrics.heightPixels;
        } catch (Throwable t) {
            return "";
        }
    }

    private float readTotalMemory() {
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            // Bytes to MiB: 4294967296 bytes gives 4096.0. Any failure gives 0.
            return info.totalMem / 1024f / 1024f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** The "Hardware" or "model name" line of /proc/cpuinfo, "0" when there is none. */
    private static String readCpuModel() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line with a colon wins. A line with nothing after its colon
                // returns an empty string, not "0".
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (Exception ignored) {
            // no cpuinfo on this system
        } finally {
            FileUtil.closeQuietly(reader);
        }
        return "0";
    }
}
