/*
 * Collects device facts, device state and network state for the agent and copies them into
 * DeviceInfoBean, DeviceStateInfoBean and NetStateInfoBean objects. Static helpers read from or
 * write to the shared DeviceStateInfoHolder.instance and the NetworkStateInfo singleton, so values
 * set through reportMap, report or setMemberId appear later in getDeviceState as mKeyValue and
 * mMemberId. startDeviceState must run first: it collects the device facts, binds the collectors,
 * registers the battery receiver and may start location monitoring. stopDeviceState undoes this.
 * Network probing uses NativeTcpPing when the config enables loading the native library and the
 * NetCollector hook is on, and the Java-side NetworkStateInfo listeners otherwise.
 */
package com.welvilio.devicestate;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilio.agent.android.comm.data.DeviceInfoBean;
import com.welvilio.agent.android.comm.data.DeviceStateInfoBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.netcollect.NetCollector;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agent module whose instance methods need the inherited agent to be non-null, because they read
 * its context and its NetCollector.
 */
public final class DeviceMonitor extends AgentModule {
   /**
    * Created on first use by getDeviceInfoCollector; its fields are filled by the collect() call
    * in startDeviceState.
    */
   private DeviceInfoCollector deviceInfoCollector;
   private NetworkStateInfo netStateCollector;
   /**
    * Stays null until startDeviceState or a getDeviceState call binds it; isReady and
    * stopDeviceState test it.
    */
   private DeviceStateInfo deviceStateCollector;

   public DeviceMonitor(AgentImpl config) {
      super(config);
   }

   public static void reportMap(Map<String, Object> map) {
      // Reports are dropped silently unless the config is ready and session reporting is on; an
      // empty or null map is also ignored.
      if(AgentConfig.getInstance().isReady() && AgentConfig.getInstance().isReportSession()) {
         if(map != null && map.size() != 0) {
            DeviceStateInfoHolder.instance.setDeviceModel(mapToJson(map));
         }
      }
   }

   /**
    * Builds one JSON object from the map; for example {"a"=1, "b"=true} gives {"a":1,"b":"true"},
    * because the Boolean is stored through toString(), while the String and Number values stay as
    * they are.
    */
   private static String mapToJson(Map<String, Object> map) {
      StringBuffer jsonBuffer = new StringBuffer();
      JSONObject jsonObj = new JSONObject();
      Iterator iterator = map.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry entry = (Entry)iterator.next();
         String key = (String)entry.getKey();
         Object value = entry.getValue();
         // Only String and Number values are stored as they are, and every other type is converted
         // through toString() first.
         if(!(value instanceof String) && !(value instanceof Number)) {
            value = value.toString();
         }

         try {
            jsonObj.put(key, value);
         } catch (JSONException ignored) {
            // entries that cannot be stored are skipped
         }
      }

      jsonBuffer.append(jsonObj.toString());
      return jsonBuffer.toString();
   }

   public static void report(String value) {
      // Unlike reportMap, this stores the value without checking the config or the content.
      DeviceStateInfoHolder.instance.setDeviceModel(value);
   }

   public static float getAppMemory() {
      DeviceStateInfo deviceState = DeviceStateInfoHolder.instance;
      // Refreshes the measurement before returning it, so each call pays for a fresh read.
      return deviceState.refreshAppMemory();
   }

   public static float getAppCpu() {
      DeviceStateInfo deviceState = DeviceStateInfoHolder.instance;
      return deviceState.refreshAppCpu(true);
   }

   public static int getPingAverage() {
      return NetworkStateInfo.getInstance(ContextProvider.getContext()).updatePingAverage();
   }

   public static int getNetType() {
      return NetworkStateInfo.getInstance(ContextProvider.getContext()).getNetworkSubtype();
   }

   public static String getOperatorName() {
      return NetworkStateInfo.getInstance(ContextProvider.getContext()).getNetworkType();
   }

   // 1 for wap, 2 for net, 3 for anything else
   public static int parseAccessMode(String accessMode) {
      // The result is unused; the call only makes sure the shared NetworkStateInfo instance exists.
      NetworkStateInfo.getInstance(ContextProvider.getContext());
      // A null mode falls through to 3.
      if(accessMode != null) {
         // "wap" is checked before "net", so a value containing both, such as "wapnet", maps to 1.
         if(accessMode.contains("wap")) {
            return 1;
         }

         if(accessMode.contains("net")) {
            return 2;
         }

         if(accessMode.contains("wifi")) {
            ;
         }
      }

      return 3;
   }

   public static String getMemberId() {
      // This is the id set by setMemberId and copied into mMemberId by getDeviceState, not the
      // collector's deviceId.
      return DeviceStateInfoHolder.instance.getDeviceId();
   }

   public static void setMemberId(String id) {
      AgentConfig.logger.debug("set MemberId : " + id);
      DeviceStateInfoHolder.instance.setDeviceId(id);
   }

   public static String getUserKey() {
      return DeviceStateInfoHolder.instance.getDeviceModel();
   }

   public static String getNetworkStandard() {
      return NetworkStateInfo.getInstance(ContextProvider.getContext()).getNetworkSubtypeName();
   }

   public final boolean startDeviceState() {
      log.debug("DeviceState started...");
      // Device facts are collected once per start, before the state collector is bound, so
      // getDeviceInfo has values after this.
      DeviceInfoCollector info = this.getDeviceInfoCollector();
      info.collect();
      this.netStateCollector = this.getNetStateCollector();
      // getDeviceStateCollector also refreshes the state, so the first snapshot is taken here.
      this.deviceStateCollector = this.getDeviceStateCollector();
      DeviceStateInfo stateInfo = this.deviceStateCollector;
      stateInfo.registerBatteryReceiver();
      // A result of 0 is PackageManager.PERMISSION_GRANTED; without the fine-location permission,
      // location monitoring is neither set up nor started.
      if(ContextProvider.getContext().getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", ContextProvider.getContext().getPackageName()) == 0) {
         stateInfo.initLocationMonitor();
         // The monitor is initialised whenever the permission is granted, but listening starts
         // only when the location service option is on.
         if(AgentConfig.getInstance().isLocationService()) {
            stateInfo.startLocationListening();
         }
      }

      return true;
   }

   public final boolean stopDeviceState() {
      log.debug("DeviceState stopped...");
      // Network monitoring is stopped even if startDeviceState never ran; receivers are
      // unregistered only when a state collector was bound.
      this.stopNetworkMonitor();
      DeviceStateInfo stateInfo = this.deviceStateCollector;
      if(stateInfo != null) {
         stateInfo.unregisterReceivers();
      }

      return true;
   }

   public final void stopNetworkMonitor() {
      try {
         // With the native library path enabled, the native ping is stopped, and only when the
         // library is loaded and the hook is on; the Java telephony and Wi-Fi listeners are
         // stopped only on the other path.
         if(AgentConfig.getInstance().isNeedLoadSo()) {
            if(agent != null) {
               NetCollector th = agent.getNetCollector();
               if(AgentConfig.getInstance().isLoadSo() && th != null && th.isHookEnabled()) {
                  NativeTcpPing.getInstance().stopPing();
               }

               return;
            }
         } else {
            this.getNetStateCollector().stopTelephonyListener();
            this.getNetStateCollector().stopWifiListener();
         }
      } catch (Throwable ignored) {
         // stopping is best effort
      }
   }

   private DeviceInfoCollector getDeviceInfoCollector() {
      if(this.deviceInfoCollector == null) {
         this.deviceInfoCollector = new DeviceInfoCollector(ContextProvider.getContext());
      }

      return this.deviceInfoCollector;
   }

   /**
    * Lazily binds the shared NetworkStateInfo for the agent's context. A null agent on first call
    * throws here.
    */
   public final NetworkStateInfo getNetStateCollector() {
      if(this.netStateCollector == null) {
         this.netStateCollector = NetworkStateInfo.getInstance(agent.getContext());
      }

      return this.netStateCollector;
   }

   private DeviceStateInfo getDeviceStateCollector() {
      if(this.deviceStateCollector == null) {
         this.deviceStateCollector = DeviceStateInfoHolder.instance;
      }

      // refreshState runs on every call, not only on creation, so each getDeviceState reports
      // current values.
      this.deviceStateCollector.refreshState();
      return this.deviceStateCollector;
   }

   public final boolean startPing(String[] ips) {
      try {
         boolean accessModeIsThree = false;
         // When TCP ping is disabled, nothing is probed and the method still returns true.
         if(AgentConfig.getInstance().isTcpPingEnabled()) {
            boolean isProbeEnabled = AgentConfig.getInstance().isNeedLoadSo();
            NetCollector th = agent.getNetCollector();
            if(isProbeEnabled && AgentConfig.getInstance().isLoadSo() && th.isHookEnabled()) {
               // The native ping gets the target addresses, 4000 and the configured ping count,
               // then 1 and 30.
               NativeTcpPing.getInstance().startPing(ips, 4000, AgentConfig.getInstance().getPingTimes(), 1, 30);
            } else {
               // On the Java path, no ping is sent; a network type code of 3 triggers
               // updateNetworkType and any other code triggers updateNetworkSubtype.
               if(this.getNetStateCollector().getNetworkTypeCode() == 3) {
                  accessModeIsThree = true;
               }

               if(accessModeIsThree) {
                  this.getNetStateCollector().updateNetworkType();
               } else {
                  this.getNetStateCollector().updateNetworkSubtype();
               }
            }
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         log.error("pingMethod", e);
         return false;
      }
   }

   public final int getAccessMode() {
      return this.getNetStateCollector().getNetworkTypeCode();
   }

   public final DeviceInfoBean getDeviceInfo() {
      DeviceInfoCollector collector = this.getDeviceInfoCollector();
      DeviceInfoBean deviceInfo = new DeviceInfoBean();
      deviceInfo.mOsVersion = collector.osVersion;
      deviceInfo.mAppVersion = collector.appVersion;
      deviceInfo.mChannelId = collector.channelId;
      deviceInfo.mBrandName = collector.brandName;
      deviceInfo.mDeviceId = collector.deviceId;
      deviceInfo.mModel = collector.model;
      deviceInfo.mCpuModel = collector.cpuModel;
      deviceInfo.mCpuInstructionSet = collector.cpuInstructionSet;
      deviceInfo.mCpuHardware = collector.cpuHardware;
      deviceInfo.mIsRoot = collector.isRoot;
      deviceInfo.mDisplaySize = collector.displaySize;
      deviceInfo.mLanguage = collector.language;
      deviceInfo.mTotalMemory = collector.totalMemory;
      // The app name is the package name of the agent's context, not a collector field.
      deviceInfo.mAppName = agent.getContext().getPackageName();
      deviceInfo.mDeviceIdArray = collector.deviceIdArray;
      deviceInfo.mCustomizedOsVersion = collector.customizedOsVersion;
      if(AgentConfig.getInstance().debugEnabled.get()) {
         log.debug("get device info:" + deviceInfo.toString());
      }

      return deviceInfo;
   }

   public final DeviceStateInfoBean getDeviceState() {
      DeviceStateInfo stateCollector = this.getDeviceStateCollector();
      DeviceStateInfoBean deviceState = new DeviceStateInfoBean();
      deviceState.mLatitude = stateCollector.getGpsLatitude();
      deviceState.mLongitude = stateCollector.getGpsLongitude();
      deviceState.mOrientation = stateCollector.getOrientation();
      deviceState.mGpsIsOpen = stateCollector.isGpsEnabled();
      deviceState.mBluetoothOpen = stateCollector.isBluetoothOpen();
      deviceState.mMemberId = stateCollector.getDeviceId();
      deviceState.mOrientationLockOpen = stateCollector.isOrientationLocked();
      deviceState.mUsableStorage = stateCollector.getAvailStorage();
      deviceState.mSystemUsableMemory = stateCollector.getSysAvailMemory();
      deviceState.mBattery = stateCollector.getAvailBattery();
      deviceState.mAppUsedMemory = stateCollector.getAppMemory();
      deviceState.mAppUsedCpu = stateCollector.getAppCpu();
      deviceState.mSystemUsedCpu = stateCollector.getSysCpu();
      String keyValue = stateCollector.getDeviceModel();
      // mKeyValue is set only when reportMap or report stored a non-empty string, and otherwise
      // keeps the bean's default.
      if(keyValue != null && !keyValue.isEmpty()) {
         deviceState.mKeyValue = keyValue;
      }

      if(AgentConfig.getInstance().debugEnabled.get()) {
         log.info(deviceState.toString());
      }

      return deviceState;
   }

   public final NetStateInfoBean getNetStateInfo() {
      NetworkStateInfo netStateCollector = this.getNetStateCollector();
      NetStateInfoBean netState = new NetStateInfoBean();
      // The network state is refreshed before the fields are read, so all four values come from
      // the same refresh.
      netStateCollector.refreshNetworkState();
      netState.mNetType = netStateCollector.getNetworkSubtype();
      netState.mNetworkStandard = netStateCollector.getNetworkSubtypeName();
      netState.mAccessMode = netStateCollector.getNetworkTypeCode();
      // mSignal holds the ping average, not a radio signal reading.
      netState.mSignal = netStateCollector.updatePingAverage();
      return netState;
   }

   public final String getDeviceId() {
      return this.getDeviceInfoCollector().deviceId;
   }

   public static boolean isNetworkAvailable() {
      // Both native flags must be set to trust the native check; otherwise the ConnectivityManager
      // answer is used.
      if(AgentConfig.getInstance().isLoadSo() && AgentConfig.getInstance().isNeedLoadSo()) {
         return NativeTcpPing.getInstance().isNetAvailable();
      }

      DeviceStateInfo stateInfo = DeviceStateInfoHolder.instance;
      // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
      ConnectivityManager connectivityManager = (ConnectivityManager) ContextProvider.getContext()
            .getSystemService("connectivity");
      if(connectivityManager != null) {
         NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
         if(allNetworkInfo != null && allNetworkInfo.length > 0) {
            // Returns true as soon as any network reports CONNECTED; a missing manager or an empty
            // list gives false.
            for(int index = 0; index < allNetworkInfo.length; index++) {
               if(allNetworkInfo[index].getState() == NetworkInfo.State.CONNECTED) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * True once startDeviceState() has collected the device facts, so requests can carry them.
    */
   public final boolean isReady() {
      return this.deviceStateCollector != null;
   }

   public final boolean isWifiConnected() {
      // The comparison is with the exact lower-case string "wifi", so any other spelling counts as
      // not connected.
      return "wifi".equals(this.getNetStateCollector().getNetworkType());
   }

   public final String getDeviceIdValue() {
      // Returns the same collector field as getDeviceId.
      return this.getDeviceInfoCollector().deviceId;
   }
}
