/*
 * Gathers network measurements for the agent and turns them into NetResultBean lists.
 * startCollecting sets up a native hook through NetJniUtil and starts the shared NetDataHandler.
 * stopCollecting stops that handler, disables the native side and clears the URL, IP and error
 * caches. The static collectDnsEvent and collectSocketEvent calls feed DNS and socket events into
 * the handler, and getNetResults later drains its TimedRecord list: DNS records are matched to TCP
 * sessions, session streams are paired into request/response results, and failed sessions become
 * error results. WebView resource timings, page timings, XHR data and WebView errors from
 * WebviewCollector are merged into the same list, and webviewResourceNames is used to skip
 * plain-HTTP entries the native capture already reported.
 */
package com.welvilio.netcollect;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.AgentInitException;
import com.welvilio.agent.android.util.MessageUtil;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.agent.android.webview.UrlFilter;
import com.welvilio.agent.android.webview.WebviewCollector;
import com.welvilio.buffer.ByteUtil;
import com.welvilio.buffer.RequestContext;
import com.welvilio.buffer.TimedRecord;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.dns.DnsRecord;
import com.welvilio.parser.RequestLineData;
import com.welvilio.parser.ResponseLineData;
import com.welvilio.http2.Http2Stream;
import com.welvilio.devicestate.NetworkStateInfo;
import com.welvilio.devicestate.DeviceMonitor;
import com.welvilio.logging.LogManager;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.NetJniUtil;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.net.RequestUrlCache;
import com.welvilio.session.NetworkSession;
import com.welvilio.transfer.Http2StreamBase;
import com.welvilio.websocket.ControlFrame;
import com.welvilio.websocket.WebSocketStream;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetCollector extends AgentModule {
  /**
   * Set when webviewResourceNames would grow past 50 entries in fillResultDetails. While it is
   * true, plain-HTTP WebView, XHR and error entries are dropped instead of being checked against
   * the set. Nothing in this class sets it back to false, stopCollecting included.
   */
  private AtomicBoolean webviewResourceSetFull = new AtomicBoolean(false);
  /**
   * Holds URLs of natively captured requests that fillResultDetails classed as WebView traffic.
   * The JS-side fillers skip a non-https URL found here, so the same request is not reported
   * twice. It is wrapped in a synchronized set.
   */
  private Set<String> webviewResourceNames = Collections.synchronizedSet(new HashSet());
  
  private String logTag = "BRSDK-NC";
  
  /**
   * True between a successful native init in initHook and stopCollecting. initHook skips
   * re-initialisation while it is set, and stopCollecting calls the native disable only when it is
   * set.
   */
  private AtomicBoolean hookInitialized = new AtomicBoolean(false);
  
  /**
   * Maps a host to its resolved IP text and is filled by resolveIpAndPort, so each host is looked
   * up through InetAddress once per collection run. getCnameArray also checks membership here
   * before asking the native side for CNAMEs. Cleared in stopCollecting.
   */
  private Map<String, String> domainIpCache = Collections.synchronizedMap(new HashMap<String, String>());
  
  /**
   * Holds keys (local port plus socket id) of unfinished failed sessions already handed to the
   * TCP-error pass, so getNetResults reports such a session at most once. Cleared in
   * stopCollecting.
   */
  private Map<Long, Boolean> tcpErrRecorded = Collections.synchronizedMap(new HashMap<Long, Boolean>());
  
  /**
   * Built from the agent's JNI config at construction and rebuilt by initHook before each native
   * initialisation.
   */
  private NetJniUtil netJniUtil = new NetJniUtil(AgentConfig.getInstance().getJniConfig());
  
  /**
   * Takes the shared NetDataHandler at once, so this instance works on the same handler that the
   * static collect methods and getNetResults use.
   */
  public NetCollector(AgentImpl agent) {
    super(agent);
    this.netDelegate = NetDataHandlerHolder.instance;
  }
  
  /**
   * Forwards a native DNS event to the shared handler and returns what sendDnsEvent returns.
   * Returns false when the config is not ready or the event is null. While the app is in the
   * background the event is marked as such, and once the background duration passes 1,800,000 the
   * event is dropped and false is returned.
   */
  public static boolean collectDnsEvent(DnsEventData event) {
    if (AgentConfig.getInstance().isReady() && event != null) {
      if (ActionRecorder.isInBackground()) {
        event.setBackground(true);
        long backgroundMs = ActionRecorder.getBackgroundDuration();
        if (backgroundMs > 1800000L)
          return false; 
      } 
      return NetDataHandlerHolder.instance.sendDnsEvent(event);
    } 
    return false;
  }
  
  /**
   * Applies the same gating as collectDnsEvent to socket events passed to sendSocketEvent. Returns
   * false when the config is not ready or the event is null, sets the background flag in the
   * background, and drops the event after a background duration above 1,800,000.
   */
  public static boolean collectSocketEvent(SocketEventData event) {
    if (AgentConfig.getInstance().isReady() && event != null) {
      if (ActionRecorder.isInBackground()) {
        event.setBackground(true);
        long backgroundMs = ActionRecorder.getBackgroundDuration();
        if (backgroundMs > 1800000L)
          return false; 
      } 
      return NetDataHandlerHolder.instance.sendSocketEvent(event);
    } 
    return false;
  }
  
  /**
   * Drops the pending DNS messages queued in the shared handler; socket messages are dropped by
   * flushCache instead.
   */
  public static void clearCache() {
    NetDataHandlerHolder.instance.removeDnsMessages();
  }
  
  /**
   * Drops the pending socket messages in the shared handler and leaves DNS messages to clearCache.
   */
  public static void flushCache() {
    NetDataHandlerHolder.instance.removeSocketMessages();
  }
  
  /**
   * Rounds value half-up (rounding mode 4) at 20 decimal places, multiplies by factor and
   * truncates toward zero to a long. Every caller passes a factor of 1.0, so this acts as a
   * truncating double-to-long conversion; for example 1.2345 * 1000.0 = 1234.5 gives 1234.
   */
  private static long toMicros(double value, double factor) {
    BigDecimal bigDecimal = new BigDecimal(value).setScale(20, 4);
    return bigDecimal.multiply(new BigDecimal(factor)).longValue();
  }
  
  /**
   * The handler started by startCollecting. stopCollecting sets it to null, and the next start
   * fetches it again from NetDataHandlerHolder.
   */
  private NetDataHandler netDelegate;
  
  /**
   * Runs under the instance lock and does nothing once collectorStarted is set, so repeated calls
   * start the handler only once until stopCollecting clears the flag. A failed native init logs,
   * shows a message and releases the agent. The handler is started only after the hook is ready.
   */
  public final boolean startCollecting() {
    if (AgentConfig.getInstance().debugEnabled.get())
      log.debug("Net started...isCollectorStarted == " + this.collectorStarted); 
    synchronized (this) {
      if (!this.collectorStarted) {
        int hookReady;
        // initHook(2) returns false both when the native init gives a non-zero code and when
        // anything throws, so both cases take this branch.
        if (!initHook(2)) {
          logSoVersion();
          LogManager.getDelegate().severe("BRAgent initialize net hook exception!");
          MessageUtil.show("SDK启动失败\nso初始化异常");
          agent.release();
          hookReady = 0;
        } else {
          logSoVersion();
          hookReady = 1;
        } 
        // stopCollecting nulls the handler, so on a restart the shared instance is fetched again
        // here before it is started.
        if (hookReady != 0 && this.netDelegate == null)
          this.netDelegate = NetDataHandlerHolder.instance; 
        if (hookReady != 0 && this.netDelegate != null) {
          this.netDelegate.start();
          this.collectorStarted = true;
        } 
      } 
      return false;
    } 
  }
  
  /**
   * Tears collection down in a fixed order: stop the handler, reset MimeTypeUtil, clear the URL
   * and IP caches, then disable the native side and clear its DNS and socket messages if the hook
   * was up. An exception at any step is logged and skips the rest of the try, but collectorStarted
   * is still cleared and true is returned.
   */
  public final boolean stopCollecting() {
    if (AgentConfig.getInstance().debugEnabled.get())
      log.debug("Net stopped..."); 
    try {
      if (this.netDelegate != null) {
        this.netDelegate.stop();
        this.netDelegate = null;
      } 
      MimeTypeUtil.reset();
      if (this.webviewResourceNames != null)
        this.webviewResourceNames.clear(); 
      if (this.domainIpCache != null)
        this.domainIpCache.clear(); 
      // The native disable and the message clearing run only when initHook succeeded. The flag is
      // cleared here before the native calls and again below, so it ends false even when this
      // block is skipped.
      if (this.netJniUtil != null && this.hookInitialized.get()) {
        this.hookInitialized.getAndSet(false);
        this.netJniUtil.A73B6E14A665E8A0757D352AB7D5CD06();
        if (AgentConfig.getInstance().debugEnabled.get())
          log.debug("disable capture, clear net data"); 
        this.netJniUtil.clearDnsMsg();
        this.netJniUtil.clearSocketMsg();
      } 
      this.hookInitialized.getAndSet(false);
      // Forgetting the reported TCP-error keys lets those sessions be reported again in a later
      // collection run.
      this.tcpErrRecorded.clear();
    } catch (Exception exception) {
      log.error(this.logTag, exception);
    } 
    this.collectorStarted = false;
    return true;
  }
  
  /**
   * Only when the hook is not already up, creates a fresh NetJniUtil and runs the native init with
   * the app context, then returns the resulting flag. A non-zero init result releases the agent
   * and throws AgentInitException. This method's own catch turns that exception into a logged
   * false, and any other Throwable takes the same path.
   */
  private boolean initHook(int paramInt) {
    try {
      if (!this.hookInitialized.get()) {
        this.netJniUtil = new NetJniUtil(AgentConfig.getInstance().getJniConfig());
        int result = this.netJniUtil.DB559E062E10D35448AC161EE6542097(agent.getContext(), 2);
        if (result != 0) {
          agent.release();
          this.hookInitialized.getAndSet(false);
          AgentConfig.logger.info("BRAgent 832 check unkown exception");
          throw new AgentInitException("BRAgent 832 check unkown exception");
        } 
        this.hookInitialized.getAndSet(true);
      } 
      return this.hookInitialized.get();
    } catch (Throwable throwable) {
      log.error(this.logTag, throwable);
      return false;
    } 
  }
  
  /**
   * Logs the native library version in debug mode. Any Throwable from getSoVersion is logged as a
   * warning and an error instead of propagating, so startCollecting continues either way.
   */
  private void logSoVersion() {
    try {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.debug("so version " + this.netJniUtil.getSoVersion()); 
    } catch (Throwable throwable) {
      log.warn("Maybe old so?");
      log.error(this.logTag, throwable);
    } 
  }
  
  /**
   * Reports only the native init state, not whether the handler is running.
   */
  public final boolean isHookEnabled() {
    return this.hookInitialized.get();
  }
  
  // Turns the collected DNS and socket records plus the webview data into net results.
  public final List<NetResultBean> getNetResults() {
    // The whole pass holds the instance lock, so two callers never drain the records at the same
    // time. The records list itself is locked only while entries are removed from it.
    synchronized (this) {
      RequestUrlCache.getInstance().refresh();
      // nowUs is the current uptime in microseconds, measured from the earliest recorded start. For
      // example, an uptime of 10 s with the earliest start at 2,000,000 µs gives nowUs = 8,000,000.
      long nowUs = SystemClock.uptimeMillis() * 1000L - NetDataHandlerHolder.instance.getEarliestStart();
      ArrayList<NetResultBean> results = new ArrayList<NetResultBean>();
      // Records stay in this shared list between passes. Only entries gathered into ownRecords and
      // toRemove are taken out, so unfinished sessions are visited again on the next call.
      List<TimedRecord> records = NetDataHandlerHolder.instance.getRecords();
      // With nothing captured natively, WebView-side results are still gathered and returned.
      if (records == null || records.isEmpty()) {
        fillWebviewResults(results);
        return results;
      } 
      // toRemove gathers DNS records and sessions that this pass has finished with. ownRecords
      // holds disabled records and localhost sessions, which are removed without a result.
      ArrayList<Object> toRemove = new ArrayList<Object>();
      ArrayList<Object> ownRecords = new ArrayList<Object>();
      // reportedSessions lets the TCP-error pass skip failures that look like a session already
      // reported. tcpErrSessions holds the failed sessions for that pass.
      ArrayList<NetworkSession> reportedSessions = new ArrayList<NetworkSession>();
      ArrayList<NetworkSession> tcpErrSessions = new ArrayList<NetworkSession>();
      // Holds the DNS records kept for matching sessions, keyed by start time and ordered by
      // TimeKeyComparator. A later record whose key the comparator treats as equal replaces the
      // earlier one.
      TreeMap<Long, DnsRecord> dnsRecords = new TreeMap<Long, DnsRecord>(new TimeKeyComparator(this));
      List<String> appRequestUrls = RequestUrlCache.getInstance().getAppRequestUrls();
      ArrayList<String> webviewUrls = new ArrayList<String>();
      ArrayList<NetworkSession> sessions = new ArrayList<NetworkSession>();
      // For each domain, the DNS record with the smallest monitor time seen so far in this pass.
      HashMap<String, DnsRecord> recordByDomain = new HashMap<String, DnsRecord>();
      int size = records.size();
      for (int i = 0; i < size; i++) {
        TimedRecord timedRecord = records.get(i);
        boolean ownTraffic;
        // Records whose isEnabled() is false and type-2 sessions to localhost count as own traffic
        // and produce no result.
        if (timedRecord != null) {
          if (!timedRecord.isEnabled()) {
            ownTraffic = true;
          } else if (timedRecord.getType() == 2 && ((NetworkSession)timedRecord).isLocalHost()) {
            ownTraffic = true;
          } else {
            ownTraffic = false;
          } 
        } else {
          ownTraffic = false;
        } 
        // Records of type 1 are handled as DNS lookups and type 2 as network sessions. Records of
        // any other type are left in the list untouched.
        if (ownTraffic) {
          ownRecords.add(timedRecord);
        } else if (timedRecord.getType() == 1) {
          DnsRecord dnsRecord = (DnsRecord)timedRecord;
          // A failed lookup becomes its own result. The URL comes from buildDnsUrl, the DNS time
          // fills both DNS and connect time, the error id is mapResponseCode(code, 659), and the
          // raw code goes into mSubErrorId. Socket, local and target address fields are zeroed
          // because no connection exists.
          if (dnsRecord.getErrorCode() > 0) {
            NetResultBean netResultBean;
            if (dnsRecord != null && dnsRecord.getDomain() != null) {
              netResultBean = new NetResultBean();
              String url = RequestUrlCache.getInstance().buildDnsUrl(dnsRecord.getDomain(), dnsRecord.getStartTime());
              netResultBean.mRequestUrl = url;
              netResultBean.mDnsTimeUs = (int)dnsRecord.getDnsTime();
              netResultBean.mConnectTimeUs = (int)dnsRecord.getDnsTime();
              netResultBean.mErrorId = ConfigHelper.mapResponseCode(dnsRecord.getErrorCode(), 659);
              List<String> cnames = dnsRecord.getCnameList();
              String lastCName = null;
              if (cnames != null && !cnames.isEmpty())
                lastCName = cnames.get(cnames.size() - 1); 
              netResultBean.mLastCName = lastCName;
              netResultBean.mCNameArray = cnames;
              netResultBean.mIsWebview = false;
              netResultBean.mProtocolType = ConfigHelper.getHttpProtocolCode(url);
              // The network state captured with the record is used when present; otherwise the
              // device's current state is used.
              if (dnsRecord.getNetSnapshot() != null) {
                NetStateInfoBean netStateInfoBean = new NetStateInfoBean();
                netStateInfoBean.mAccessMode = DeviceMonitor.parseAccessMode(dnsRecord.getNetSnapshot().getAccessMode());
                netStateInfoBean.mNetType = dnsRecord.getNetSnapshot().getNetType();
                netStateInfoBean.mNetworkStandard = dnsRecord.getNetSnapshot().getNetworkStandard();
                netStateInfoBean.mSignal = dnsRecord.getNetSnapshot().getSignal();
                netResultBean.mNetStateInfo = netStateInfoBean;
              } else {
                netResultBean.mNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();
              } 
              if (netResultBean.mStartTimeUs == 0L)
                netResultBean.mStartTimeUs = dnsRecord.getStartTime(); 
              netResultBean.mEndTimeUs = dnsRecord.getEndTime();
              netResultBean.mSubErrorId = dnsRecord.getErrorCode();
              netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
              netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
              netResultBean.mMemberId = DeviceMonitor.getMemberId();
              netResultBean.mKeyValue = DeviceMonitor.getUserKey();
              netResultBean.mIsBackground = dnsRecord.isBackground();
              netResultBean.mSocketId = 0;
              netResultBean.mLocalIpNew = "";
              netResultBean.mLocalIp = 0;
              netResultBean.mLocalPort = 0;
              netResultBean.mTargetIpNew = "";
              netResultBean.mTargetIp = 0;
              netResultBean.mTargetPort = 0;
              // The record is disabled and then queued for removal only if isEnabled() reports
              // false afterwards; otherwise it stays in the list.
              dnsRecord.disable(false);
              if (AgentConfig.getInstance().debugEnabled.get())
                log.debug("NetResult {dns error, netId='" + netResultBean.mSocketId + "' activityName='"
                    + netResultBean.mStartTimeUs + "' endTime='" + netResultBean.mEndTimeUs + "' dns='"
                    + netResultBean.mDnsTimeUs + "' errId='" + netResultBean.mErrorId + "' devState='' }"); 
            } else {
              netResultBean = null;
            } 
            if (netResultBean != null) {
              results.add(netResultBean);
              if (!dnsRecord.isEnabled()) {
                if (AgentConfig.getInstance().debugEnabled.get())
                  log.info("dns error and remove dns session domain:" + dnsRecord.getDomain()); 
                toRemove.add(timedRecord);
              } 
            } 
          } else {
            String domain = dnsRecord.getDomain();
            long startTime = dnsRecord.getStartTime();
            Long monitorTime = dnsRecord.getMonitorTime();
            long dnsTime = dnsRecord.getDnsTime();
            // Only complete successful lookups (domain, DNS time, monitor time and IP list all
            // present) are used for matching. Incomplete ones are neither indexed nor removed.
            if (!StringUtil.isEmpty(domain) && dnsTime != 0L && monitorTime.longValue() != 0L && dnsRecord.getIpList() != null && 
              !StringUtil.isEmpty(dnsRecord.getIpList())) {
              dnsRecords.put(Long.valueOf(startTime), dnsRecord);
              DnsRecord knownRecord = recordByDomain.get(domain);
              Long keptMonitorTime;
              boolean firstForDomain;
              // For each domain, the record with the smaller monitor time stays in recordByDomain
              // and the other is queued for removal; the first record seen for a domain removes
              // nothing. For example, a kept record with monitor time 500 and a new one with 300
              // swap places, so the 500 record is removed. A new 700 record against a kept 300 is
              // removed itself. Both records still sit in dnsRecords for matching in this pass.
              if (knownRecord == null) {
                keptMonitorTime = dnsRecord.getMonitorTime();
                recordByDomain.put(domain, dnsRecord);
                firstForDomain = true;
              } else {
                keptMonitorTime = knownRecord.getMonitorTime();
                firstForDomain = false;
              } 
              if (keptMonitorTime > monitorTime) {
                DnsRecord previous = recordByDomain.get(domain);
                recordByDomain.put(domain, dnsRecord);
                dnsRecord = previous;
              } else if (firstForDomain) {
                dnsRecord = null;
              } 
              if (dnsRecord == null) {
                if (AgentConfig.getInstance().debugEnabled.get())
                  log.debug("no need remove dns session domain:" + domain + ",monitorTime:" + monitorTime); 
              } else {
                if (AgentConfig.getInstance().debugEnabled.get())
                  log.info("dns session keep alive ,remove dns session domain:" + dnsRecord.getDomain() + ",monitorTime:" + dnsRecord
                      .getMonitorTime() + ",dns total time:" + dnsRecord.getDnsTime()); 
                toRemove.add(dnsRecord);
              } 
            } 
          } 
        } else if (timedRecord.getType() == 2) {
          sessions.add((NetworkSession)timedRecord);
        } 
      } 
      // Own traffic leaves the shared list, under its lock, before any session is processed.
      synchronized (records) {
        if (AgentConfig.getInstance().debugEnabled.get())
          log.info("remove self request session size:" + ownRecords.size()); 
        records.removeAll(ownRecords);
      } 
      // Sessions that have not started are skipped and stay in the list for a later pass.
      for (NetworkSession networkSession : sessions) {
        if (!networkSession.isStarted())
          continue; 
        // A finished session with an error is left to the TCP-error pass. Any other finished
        // session is turned into results, disabled and removed, whether or not it produced
        // results.
        if (networkSession.isFinished()) {
          if (networkSession.getErrorCode() > 0) {
            tcpErrSessions.add(networkSession);
            continue;
          } 
          List<NetResultBean> sessionResults = buildSessionResults(networkSession);
          if (sessionResults != null && sessionResults.size() > 0) {
            networkSession.setClosed(true);
            fillResultDetails(sessionResults, dnsRecords, networkSession, appRequestUrls, webviewUrls);
            results.addAll(sessionResults);
            reportedSessions.add(networkSession);
          } 
          networkSession.disable(false);
          toRemove.add(networkSession);
          continue;
        } 
        // For an unfinished session the key is the sum of local port and socket id; for example,
        // port 50000 and socket id 12 give 50012.
        Long sessionKey = new Long(networkSession.getLocalPort() + networkSession.getSocketId());
        Boolean errRecorded = this.tcpErrRecorded.get(sessionKey);
        // An unfinished failed session is reported as a TCP error only when all of these hold: it
        // started more than 300,000,000 before nowUs, it has not been recorded under its key, and
        // it holds no queued streams or pending handlers. The key is then recorded so later passes
        // skip it here.
        if (networkSession.getErrorCode() > 0 && networkSession.getStartTime() != 0L && nowUs - networkSession.getStartTime() > 300000000L && (errRecorded == null || !errRecorded)) {
          Queue<Http2StreamBase> requests = networkSession.getPrimaryQueue();
          Queue<Http2StreamBase> responses = networkSession.getSecondaryQueue();
          if ((requests == null || requests.isEmpty()) && (responses == null || responses
            .isEmpty()) && networkSession.getHandlerInbound() == null && networkSession
            .getHandlerOutbound() == null) {
            tcpErrSessions.add(networkSession);
            this.tcpErrRecorded.put(sessionKey, Boolean.valueOf(true));
            continue;
          } 
        } 
        // Other unfinished sessions report what can be paired so far. buildSessionResults polls
        // the queues, so the session stays listed and later passes see only newly queued streams.
        List<NetResultBean> sessionResults = buildSessionResults(networkSession);
        if (sessionResults != null && sessionResults.size() > 0) {
          networkSession.setClosed(true);
          fillResultDetails(sessionResults, dnsRecords, networkSession, appRequestUrls, webviewUrls);
          results.addAll(sessionResults);
          reportedSessions.add(networkSession);
        } 
      } 
      // Runs the TCP-error pass in list order, so markSameTcpSessions can look ahead from index i.
      for (int i = 0; i < tcpErrSessions.size(); i++) {
        if (AgentConfig.getInstance().debugEnabled.get())
          log.debug("tcpErrRecord : " + tcpErrSessions.toString()); 
        NetworkSession networkSession = tcpErrSessions.get(i);
        // Handles only enabled sessions that started more than 1,000,000 before nowUs. They are
        // removed even when hasSimilarSession suppresses their result.
        if (networkSession.isEnabled() && nowUs - networkSession.getStartTime() > 1000000L) {
          if (!hasSimilarSession(networkSession, reportedSessions)) {
            NetResultBean netResultBean;
            if (networkSession == null) {
              netResultBean = null;
            } else {
              List<String> cnames = new ArrayList<String>();
              // DNS time, domain and CNAMEs come from the matching DNS record. Without one,
              // buildUrl gets a null domain and only the target IP and port.
              DnsRecord dnsRecord = findDnsSession(dnsRecords, networkSession);
              String domain;
              int dnsTimeUs;
              if (dnsRecord != null) {
                dnsTimeUs = (int)dnsRecord.getDnsTime();
                domain = dnsRecord.getDomain();
                cnames = dnsRecord.getCnameList();
              } else {
                domain = null;
                dnsTimeUs = 0;
              } 
              if (AgentConfig.getInstance().debugEnabled.get())
                log.debug("getDnsTimeUsFromMap cnameArray:" + cnames); 
              netResultBean = buildBaseResult(networkSession);
              netResultBean.mDnsTimeUs = dnsTimeUs;
              netResultBean.mLastCName = (cnames != null && !cnames.isEmpty()) ? cnames
                .get(cnames.size() - 1) : null;
              netResultBean.mCNameArray = cnames;
              netResultBean.mRequestUrl = RequestUrlCache.getInstance().buildUrl(domain, netResultBean.mTargetIpNew, netResultBean.mTargetPort, netResultBean.mStartTimeUs);
              netResultBean.mIsWebview = false;
              netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
              netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
            } 
            // Later failures to the same address and port that start within 1,000,000 of this one
            // are disabled, so only this one is reported.
            markSameTcpSessions(tcpErrSessions, networkSession, i, nowUs);
            results.add(netResultBean);
          } 
          networkSession.disable(false);
          toRemove.add(networkSession);
        } 
      } 
      // URLs that fillResultDetails classed as WebView traffic are handed to RequestUrlCache.
      RequestUrlCache.getInstance().addWebviewUrls(webviewUrls);
      for (NetResultBean netResultBean : results) {
        String url = netResultBean.mRequestUrl;
        if (StringUtil.isEmpty(url))
          continue; 
        // Any result whose non-empty URL lacks one of the six known schemes gets protocol type 7,
        // the value getProtocolType uses for unrecognised URLs.
        if (!url.startsWith("http://") && !url.startsWith("https://") && 
          !url.startsWith("h2://") && !url.startsWith("h2c://") && !url.startsWith("ws://") && !url
          .startsWith("wss://"))
          netResultBean.mProtocolType = 7; 
      } 
      // WebView data is appended after the native results, so fillWebviewErrors can search and
      // remove among both.
      fillWebviewResults(results);
      synchronized (records) {
        if (AgentConfig.getInstance().debugEnabled.get())
          log.info("remove other tcp and dns sessions size:" + toRemove.size()); 
        records.removeAll(toRemove);
      } 
      return results;
    } 
  }
  
  /**
   * Drains the WebviewCollector. Pending page data is flushed, resource timings are read and
   * cleared, and then resources, page infos, XHRs and WebView errors are converted in that order
   * and appended to results. Only resources and infos with http or https URLs are used. https
   * entries are always added; plain-http ones are added only while the URL is not in
   * webviewResourceNames and that set is not full.
   */
  private void fillWebviewResults(List<NetResultBean> results) {
    if (agent == null)
      return; 
    WebviewCollector webviewCollector = agent.getWebviewCollector();
    if (webviewCollector == null)
      return; 
    webviewCollector.flushPendingPageData();
    List<WebviewResourceBean> resources = webviewCollector.getResources();
    webviewCollector.clearResources();
    if (resources != null && results != null)
      for (WebviewResourceBean webviewResourceBean : resources) {
        String url = webviewResourceBean.name;
        if (StringUtil.isEmpty(url))
          continue; 
        if (url.startsWith("http://") || url.startsWith("https://")) {
          // skip entries whose timings are all equal or all zero
          if (webviewResourceBean.startTime == webviewResourceBean.fetchStart && webviewResourceBean.fetchStart == webviewResourceBean.domainLookupStart && webviewResourceBean.domainLookupStart == webviewResourceBean.domainLookupEnd && webviewResourceBean.domainLookupEnd == webviewResourceBean.connectStart && webviewResourceBean.connectStart == webviewResourceBean.connectEnd)
            continue; 
          // Entries whose DNS, connect, request and response-start timings are all zero are
          // skipped as well.
          if (webviewResourceBean.domainLookupStart == 0.0D && webviewResourceBean.domainLookupEnd == 0.0D && webviewResourceBean.connectStart == 0.0D && webviewResourceBean.connectEnd == 0.0D && webviewResourceBean.requestStart == 0.0D && webviewResourceBean.responseStart == 0.0D)
            continue; 
          if (url.startsWith("https://")) {
            NetResultBean netResultBean = resourceToNetResult(webviewResourceBean, url);
            if (netResultBean != null)
              results.add(netResultBean); 
            continue;
          } 
          if (!this.webviewResourceNames.contains(webviewResourceBean.name) && !this.webviewResourceSetFull.get()) {
            NetResultBean netResultBean = resourceToNetResult(webviewResourceBean, url);
            if (netResultBean != null)
              results.add(netResultBean); 
          } 
        } 
      }  
    // Page-level timings go through timingToNetResult under the same https and plain-http rule as
    // resources.
    List<WebViewInfoBean> infos = webviewCollector.getInfos();
    if (infos != null)
      if (results != null)
        for (WebViewInfoBean webViewInfoBean : infos) {
          String url = webViewInfoBean.url;
          if (StringUtil.isEmpty(url))
            continue; 
          if (webViewInfoBean.url.startsWith("http://") || webViewInfoBean.url.startsWith("https://")) {
            if (webViewInfoBean.url.startsWith("https://")) {
              NetResultBean netResultBean = timingToNetResult(webViewInfoBean);
              if (netResultBean != null)
                results.add(netResultBean); 
              continue;
            } 
            if (!this.webviewResourceNames.contains(url) && !this.webviewResourceSetFull.get()) {
              NetResultBean netResultBean = timingToNetResult(webViewInfoBean);
              if (netResultBean != null)
                results.add(netResultBean); 
            } 
          } 
        }  
    List<XhrDataBean> xhrs = webviewCollector.getXhrData();
    if (AgentConfig.getInstance().debugEnabled.get()) {
      log.debug("fillup xhrs:" + String.valueOf((xhrs == null) ? null : Integer.valueOf(xhrs.size())));
    } 
    // XHR entries come next, then the URL filters drained from the collector, which may replace
    // results added above.
    fillXhrResults(xhrs, results);
    fillWebviewErrors(webviewCollector.drainUrlFilters(), results);
  }
  
  /**
   * Accepts http, https, ws, wss, h2c and h2 URLs; empty or null input gives false.
   */
  private static boolean isHttpUrl(String url) {
    if (StringUtil.isEmpty(url))
      return false; 
    if (url.startsWith("http://"))
      return true; 
    if (url.startsWith("https://"))
      return true; 
    if (url.startsWith("ws://"))
      return true; 
    if (url.startsWith("wss://"))
      return true; 
    if (url.startsWith("h2c://"))
      return true; 
    return url.startsWith("h2://");
  }
  
  /**
   * A successful XHR with a relative URL is first resolved against its page URL, and the bean's
   * url is overwritten; an empty resolution skips the entry. Secure schemes (https, wss, h2) are
   * always converted. Other accepted schemes are converted only when the URL is absent from
   * webviewResourceNames and the set is not full.
   */
  private void fillXhrResults(List<XhrDataBean> xhrs, List<NetResultBean> results) {
    if (xhrs == null || xhrs.isEmpty() || results == null)
      return; 
    if (AgentConfig.getInstance().debugEnabled.get()) {
      log.debug("fillup xhrs:webviewResourceNameSetInSo.size:" + this.webviewResourceNames.size());
      log.debug("fillup xhrs:isWebviewResourceSetFull:" + this.webviewResourceSetFull);
    } 
    for (XhrDataBean xhrDataBean : xhrs) {
      if (StringUtil.isEmpty(xhrDataBean.url))
        continue; 
      // Relative URLs are resolved only for status 200. A relative URL with any other status fails
      // isHttpUrl below and is dropped.
      if (xhrDataBean.statusCode == 200 && !isHttpUrl(xhrDataBean.url)) {
        String pageUrl = xhrDataBean.pageUrl;
        if (!StringUtil.isEmpty(pageUrl)) {
          String resolvedUrl = StringUtil.resolveUrl(pageUrl, xhrDataBean.url);
          if (StringUtil.isEmpty(resolvedUrl))
            continue; 
          xhrDataBean.url = resolvedUrl;
        } 
      } 
      if (isHttpUrl(xhrDataBean.url)) {
        NetResultBean netResultBean;
        if (xhrDataBean.url.startsWith("https://") || xhrDataBean.url.startsWith("wss://") || xhrDataBean.url
          .startsWith("h2://")) {
          netResultBean = xhrToNetResult(xhrDataBean);
          if (netResultBean != null)
            results.add(netResultBean); 
          continue;
        } 
        if (!this.webviewResourceNames.contains(xhrDataBean.url) && !this.webviewResourceSetFull.get()) {
          netResultBean = xhrToNetResult(xhrDataBean);
          if (netResultBean != null)
            results.add(netResultBean); 
        } 
      } 
    } 
  }
  
  /**
   * Builds a WebView result from XHR timings, or returns null without a URL or when getDomain
   * finds no host. Timing fields are multiplied by 1000 before toMicros, and the start is made
   * relative to the hook start by subtracting getStartTimeUsec. For example, startTime 20 and
   * timingNavigationStart 1000 give 1,020,000, and a hook start of 1,000,000 leaves 20,000.
   */
  private NetResultBean xhrToNetResult(XhrDataBean xhrDataBean) {
    if (xhrDataBean == null || StringUtil.isEmpty(xhrDataBean.url))
      return null; 
    String url = xhrDataBean.url;
    String domain = getDomain(url);
    if (StringUtil.isEmpty(domain))
      return null; 
    NetResultBean netResultBean = new NetResultBean();
    netResultBean.mRequestUrl = url;
    netResultBean.mSocketId = 0;
    netResultBean.mLocalIpNew = "";
    netResultBean.mLocalIp = 0;
    netResultBean.mLocalPort = 0;
    // Target IP and port come from resolving the URL's host, not from a captured socket, so a
    // failed lookup leaves the IP null.
    String[] ipAndPort = resolveIpAndPort(url, domain);
    netResultBean.mTargetIp = ByteUtil.ipToNumber(ipAndPort[0]);
    netResultBean.mTargetIpNew = ipAndPort[0];
    netResultBean.mTargetPort = Integer.parseInt(ipAndPort[1]);
    List<String> list = getCnameArray(domain);
    int lastIndex = list.size() - 1;
    String lastCName = null;
    if (lastIndex >= 0)
      lastCName = list.get(list.size() - 1); 
    netResultBean.mLastCName = lastCName;
    netResultBean.mCNameArray = list;
    long hookStartUs = NetDataHandlerHolder.instance.getStartTimeUsec();
    long absoluteStartUs = toMicros((xhrDataBean.startTime + xhrDataBean.timingNavigationStart) * 1000.0D, 1.0D);
    long startTimeUs = absoluteStartUs - hookStartUs;
    // A negative offset means the absolute start lies before the hook start. startTime alone,
    // without the navigation start, is used instead.
    if (startTimeUs < 0L) {
      if (AgentConfig.getInstance().debugEnabled.get()) {
        log.info("xhr startTimeUs less than 0,currentStartTimeUs:" + absoluteStartUs + ",appStartHookTimeUsForJs:" + hookStartUs);
        log.info("xhr startTimeUs less than 0,xhrDataBean.startTime:" + xhrDataBean.startTime
            + ",xhrDataBean.timingNavigationStart:" + xhrDataBean.timingNavigationStart + ",url:" + xhrDataBean.url);
      } 
      startTimeUs = toMicros(xhrDataBean.startTime * 1000.0D, 1.0D);
    } 
    netResultBean.mStartTimeUs = startTimeUs;
    netResultBean.mDnsTimeUs = (int)toMicros((xhrDataBean.dnsEnd - xhrDataBean.dnsStart) * 1000.0D, 1.0D);
    netResultBean.mSslTimeUs = url.startsWith("https://") ? (int)toMicros(xhrDataBean.ssl * 1000.0D, 1.0D) : 0;
    netResultBean.mConnectTimeUs = (int)toMicros((xhrDataBean.connectEnd - xhrDataBean.connectStart) * 1000.0D, 1.0D);
    // endTime is added to startTime in the end computation below, so it is treated as an offset
    // and used directly as the request time.
    netResultBean.mRequestTimeUs = (int)toMicros(xhrDataBean.endTime * 1000.0D, 1.0D);
    netResultBean.mResponseTimeUs = (int)toMicros(xhrDataBean.firstByteEndTime * 1000.0D, 1.0D);
    netResultBean.mDownloadTimeUs = (int)toMicros(xhrDataBean.duration * 1000.0D, 1.0D);
    // The absolute end is endTime + startTime + timingNavigationStart, made relative to the hook
    // start with the same fallback as the start.
    long absoluteEndUs = toMicros((xhrDataBean.endTime + xhrDataBean.startTime + xhrDataBean.timingNavigationStart) * 1000.0D, 1.0D);
    long endTimeUs = absoluteEndUs - hookStartUs;
    if (endTimeUs < 0L) {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.info("xhr endTimeUs less than 0,currentEndTimeUs:" + absoluteEndUs + ",appStartHookTimeUsForJs:" + hookStartUs); 
      endTimeUs = toMicros((xhrDataBean.endTime + xhrDataBean.startTime) * 1000.0D, 1.0D);
    } 
    // If the fallbacks leave the end before the start, the end becomes start plus request time.
    if (endTimeUs < netResultBean.mStartTimeUs) {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.info("xhr endTimeUs less than startTime!!!"); 
      endTimeUs = netResultBean.mStartTimeUs + netResultBean.mRequestTimeUs;
    } 
    netResultBean.mEndTimeUs = endTimeUs;
    netResultBean.mRequestHeader = "";
    netResultBean.mRequestDataSize = xhrDataBean.requestLength;
    netResultBean.mResponseHeader = xhrDataBean.responseHeader;
    netResultBean.mResponseDataSize = xhrDataBean.responseLength;
    netResultBean.mErrorId = xhrDataBean.statusCode;
    // Headers are kept only for statuses other than 200.
    if (netResultBean.mErrorId == 200) {
      netResultBean.mRequestHeader = "";
      netResultBean.mResponseHeader = "";
    } 
    netResultBean.mNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();
    netResultBean.mSubErrorId = xhrDataBean.statusCode;
    netResultBean.mProtocolType = getProtocolType(url);
    netResultBean.mIsBackground = false;
    // The MIME type comes from the response Content-Type, with a guess from the URL as the
    // fallback.
    String mimeType = MimeTypeUtil.parseContentType(xhrDataBean.responseHeader, null);
    mimeType = StringUtil.isEmpty(mimeType) ? MimeTypeUtil.fromUrl(url) : mimeType;
    netResultBean.mMimeType = mimeType;
    try {
      netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
      netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    } catch (Exception exception) {
      log.error("get local dns exception:", exception);
      netResultBean.mDeviceLocalDnsIp = "0.0.0.0";
      netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    } 
    netResultBean.mIsWebview = true;
    netResultBean.mRequestHeaderGuid = "";
    netResultBean.mResponseHeaderGuid = "";
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    netResultBean.mNetworkStandard = NetworkStateInfo.getInstance(agent.getContext()).getNetworkSubtypeName();
    return netResultBean;
  }
  
  /**
   * Builds a WebView result from the page-level timing of a WebViewInfoBean. Returns null when the
   * info, its URL, its timing or the URL's host is missing. Timing fields are scaled by 1000 and
   * spans are taken as absolute differences. The start is made relative to the hook start as on
   * the XHR path, falling back to fs * 1000 when it is negative.
   */
  private NetResultBean timingToNetResult(WebViewInfoBean webViewInfoBean) {
    if (webViewInfoBean == null || StringUtil.isEmpty(webViewInfoBean.url) || webViewInfoBean.webviewPerformanceTiming == null)
      return null; 
    String url = webViewInfoBean.url;
    String domain = getDomain(url);
    if (StringUtil.isEmpty(domain))
      return null; 
    WebviewPerformanceTiming webviewPerformanceTiming = webViewInfoBean.webviewPerformanceTiming;
    NetResultBean netResultBean = new NetResultBean();
    double dnsEnd = webviewPerformanceTiming.dle * 1000;
    double dnsStart = webviewPerformanceTiming.dls * 1000;
    double connectEnd = webviewPerformanceTiming.ce * 1000;
    double connectStart = webviewPerformanceTiming.cs * 1000;
    double requestStart = webviewPerformanceTiming.reqs * 1000;
    double sslStart = webviewPerformanceTiming.scs * 1000;
    double responseStart = webviewPerformanceTiming.rsps * 1000;
    double responseEnd = webviewPerformanceTiming.rspe * 1000;
    netResultBean.mRequestUrl = url;
    netResultBean.mSocketId = 0;
    netResultBean.mLocalIpNew = "";
    netResultBean.mLocalIp = 0;
    netResultBean.mLocalPort = 0;
    String[] ipAndPort = resolveIpAndPort(url, domain);
    netResultBean.mTargetIpNew = ipAndPort[0];
    netResultBean.mTargetIp = ByteUtil.ipToNumber(ipAndPort[0]);
    netResultBean.mTargetPort = Integer.parseInt(ipAndPort[1]);
    List<String> list = getCnameArray(domain);
    int lastIndex = list.size() - 1;
    String lastCName = null;
    if (lastIndex >= 0)
      lastCName = list.get(list.size() - 1); 
    netResultBean.mLastCName = lastCName;
    netResultBean.mCNameArray = list;
    long hookStartUs = NetDataHandlerHolder.instance.getStartTimeUsec();
    long absoluteStartUs = (webviewPerformanceTiming.fs + webviewPerformanceTiming.ns) * 1000L;
    long startTimeUs = absoluteStartUs - hookStartUs;
    if (startTimeUs < 0L) {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.info("webviewinfo startTimeUs less than 0,currentStartTimeUs:" + absoluteStartUs + ",appStartHookTimeUsForJs:" + hookStartUs); 
      startTimeUs = webviewPerformanceTiming.fs * 1000;
    } 
    netResultBean.mStartTimeUs = startTimeUs;
    // Short spans are floored: a DNS span under 1000 is reported as 1000. For example, dle and dls
    // both 12 give a span of 0, which becomes 1000.
    double dnsSpan = dnsEnd - dnsStart;
    int dnsTime = (int)toMicros(Math.abs(dnsSpan), 1.0D);
    int connectTime = (int)toMicros(Math.abs(connectEnd - connectStart), 1.0D);
    double sslSpan = requestStart - sslStart;
    int sslTime = (int)toMicros(Math.abs(sslSpan), 1.0D);
    int requestTime = (int)toMicros(Math.abs(responseStart - requestStart), 1.0D);
    int responseTime = (int)toMicros(Math.abs(responseEnd - responseStart), 1.0D);
    int downloadSpan = (int)toMicros(Math.abs(requestStart - responseStart), 1.0D);
    netResultBean.mDnsTimeUs = (Math.abs(dnsSpan) < 1000.0D) ? 1000 : dnsTime;
    // https URLs get the SSL span, floored at 1000 like DNS; any other scheme gets 0.
    if (url.startsWith("https://")) {
      if (Math.abs(sslSpan) < 1000.0D)
        sslTime = 1000; 
    } else {
      sslTime = 0;
    } 
    netResultBean.mSslTimeUs = sslTime;
    netResultBean.mConnectTimeUs = connectTime;
    netResultBean.mRequestTimeUs = requestTime;
    netResultBean.mResponseTimeUs = responseTime;
    // Download time is 80% of |requestStart - responseStart|, the same span used for the request
    // time; for example, a span of 5000 gives 4000.
    netResultBean.mDownloadTimeUs = (int)(downloadSpan * 0.8F);
    // The end is start plus request time. Both error ids are fixed at 200 because page timing
    // carries no status.
    netResultBean.mEndTimeUs = netResultBean.mStartTimeUs + requestTime;
    netResultBean.mRequestHeader = "";
    netResultBean.mRequestDataSize = 0;
    netResultBean.mResponseHeader = "";
    // The response size is taken from pfl.
    netResultBean.mResponseDataSize = webViewInfoBean.pfl;
    netResultBean.mErrorId = 200;
    netResultBean.mNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();
    netResultBean.mSubErrorId = 200;
    netResultBean.mProtocolType = getProtocolType(url);
    netResultBean.mIsBackground = false;
    netResultBean.mMimeType = MimeTypeUtil.fromUrl(url);
    netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
    netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    netResultBean.mIsWebview = true;
    netResultBean.mRequestHeaderGuid = "";
    netResultBean.mResponseHeaderGuid = "";
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    netResultBean.mNetworkStandard = NetworkStateInfo.getInstance(agent.getContext()).getNetworkSubtypeName();
    return netResultBean;
  }
  
  /**
   * Turns URL filter entries (WebView errors) into error results and replaces overlapping results
   * already in the list. https URLs are always processed; others only when they are not in
   * webviewResourceNames and the set is not full. For each entry, a JS-side success result to the
   * same IP and port is removed when the filter's status is 400-599 or that result has no connect
   * time. On API 23 and below, a native non-HTTP result to the same endpoint either blocks the JS
   * error (when it has a sub-error id) or is removed.
   */
  private void fillWebviewErrors(List<UrlFilter> urlFilters, List<NetResultBean> results) {
    if (urlFilters == null || results == null)
      return; 
    for (UrlFilter urlFilter : urlFilters) {
      String url = urlFilter.url;
      if (!StringUtil.isEmpty(url) && url.startsWith("https://")) {
        NetResultBean jsResult = findMatchingResult(results, url, true, true, false);
        // For example, a filter with status 404 for an https URL removes a JS result with error id
        // 200 to the same resolved IP and port 443 before the error result is added.
        if (jsResult != null && ((urlFilter.statusCode >= 400 && urlFilter.statusCode < 600) || (jsResult.mErrorId == 200 && jsResult.mConnectTimeUs == 0))) {
          results.remove(jsResult);
          if (AgentConfig.getInstance().debugEnabled.get())
            log.info("fillup https webview error，but remove correct js netresult :" + jsResult); 
        } 
        // SDK_INT 23 and below covers Android 6.0 and earlier.
        if (Build.VERSION.SDK_INT <= 23) {
          NetResultBean nativeResult = findMatchingResult(results, url, false, false, true);
          if (nativeResult != null) {
            if (nativeResult.mSubErrorId != 0) {
              if (AgentConfig.getInstance().debugEnabled.get())
                log.info("so can get this webview https error data.remove js webview error:" + urlFilter); 
              // This continue skips adding the JS error, so the native result stands alone.
              continue;
            } 
            results.remove(nativeResult);
            if (AgentConfig.getInstance().debugEnabled.get())
              log.info("so has no suberrorId，will remove this webview https error data:" + nativeResult); 
          } 
        } 
        NetResultBean errorResult = webviewErrorToNetResult(urlFilter);
        if (errorResult != null)
          results.add(errorResult); 
        continue;
      } 
      if (!this.webviewResourceNames.contains(url) && !this.webviewResourceSetFull.get()) {
        NetResultBean jsResult = findMatchingResult(results, url, true, true, false);
        if (jsResult != null && ((urlFilter.statusCode >= 400 && urlFilter.statusCode < 600) || (jsResult.mErrorId == 200 && jsResult.mConnectTimeUs == 0))) {
          results.remove(jsResult);
          if (AgentConfig.getInstance().debugEnabled.get())
            log.info("fillup http webview error，but remove correct js netresult :" + jsResult); 
        } 
        if (Build.VERSION.SDK_INT <= 23) {
          NetResultBean nativeResult = findMatchingResult(results, url, false, false, true);
          if (nativeResult != null) {
            if (nativeResult.mSubErrorId != 0) {
              if (AgentConfig.getInstance().debugEnabled.get())
                log.info("so can get this webview http error data.remove js webview error:" + urlFilter); 
              continue;
            } 
            results.remove(nativeResult);
            if (AgentConfig.getInstance().debugEnabled.get())
              log.info("so has no suberrorId，will remove this webview http error data:" + nativeResult); 
          } 
        } 
        NetResultBean errorResult = webviewErrorToNetResult(urlFilter);
        if (errorResult != null)
          results.add(errorResult); 
      } 
    } 
  }
  
  /**
   * Returns the first result in list order that targets the URL's resolved IP and port and has
   * error id 200 (with matchOk) or any other id (without it). With jsOnly, the result must look
   * JS-made: protocol other than 7, socket id 0, no local IP and local port 0. Otherwise it needs
   * a non-zero socket id and protocol 7 when nonHttp is set, or any other protocol when it is not.
   * Returns null when the URL has no host or its IP does not resolve.
   */
  private NetResultBean findMatchingResult(List<NetResultBean> results, String url, boolean matchOk, boolean jsOnly, boolean nonHttp) {
    if (results == null || StringUtil.isEmpty(url))
      return null; 
    String domain = getDomain(url);
    if (StringUtil.isEmpty(domain))
      return null; 
    String[] ipAndPort = resolveIpAndPort(url, domain);
    String ip = ipAndPort[0];
    if (ip == null || "".equals(ip))
      return null; 
    int port = Integer.parseInt(ipAndPort[1]);
    for (NetResultBean netResultBean : results) {
      if (StringUtil.isEmpty(netResultBean.mRequestUrl))
        continue; 
      if ((matchOk ? (netResultBean.mErrorId == 200) : (netResultBean.mErrorId != 200)) && ip.equals(netResultBean.mTargetIpNew) && port == netResultBean.mTargetPort) {
        if (jsOnly) {
          if (netResultBean.mProtocolType != 7 && netResultBean.mSocketId == 0 && (netResultBean.mLocalIpNew == null || 
            "".equals(netResultBean.mLocalIpNew)) && netResultBean.mLocalPort == 0)
            return netResultBean; 
          continue;
        } 
        if (netResultBean.mSocketId != 0) {
          if (nonHttp) {
            if (netResultBean.mProtocolType == 7)
              return netResultBean; 
            continue;
          } 
          if (netResultBean.mProtocolType != 7)
            return netResultBean; 
        } 
      } 
    } 
    return null;
  }
  
  /**
   * Builds the error result for a WebView URL filter: error id 691, with the filter's status as
   * sub-error id. Headers and their sizes are copied only when the header text is non-empty.
   * Target IP text, port and CNAMEs are filled only when the URL has an http(s) host, and the
   * numeric mTargetIp is left unset.
   */
  private NetResultBean webviewErrorToNetResult(UrlFilter urlFilter) {
    if (urlFilter == null)
      return null; 
    String url = urlFilter.url;
    if (StringUtil.isEmpty(url))
      return null; 
    NetResultBean netResultBean = new NetResultBean();
    netResultBean.mRequestUrl = url;
    String domain = getDomain(url);
    if (!StringUtil.isEmpty(domain)) {
      String[] ipAndPort = resolveIpAndPort(url, domain);
      netResultBean.mTargetIpNew = ipAndPort[0];
      netResultBean.mTargetPort = Integer.parseInt(ipAndPort[1]);
      List<String> list = getCnameArray(domain);
      int lastIndex = list.size() - 1;
      String lastCName = null;
      if (lastIndex >= 0)
        lastCName = list.get(list.size() - 1); 
      netResultBean.mLastCName = lastCName;
      netResultBean.mCNameArray = list;
    } 
    if (!StringUtil.isEmpty(urlFilter.requestHeader)) {
      netResultBean.mRequestHeader = urlFilter.requestHeader;
      netResultBean.mRequestDataSize = urlFilter.requestDataSize;
    } 
    if (!StringUtil.isEmpty(urlFilter.responseHeader)) {
      netResultBean.mResponseHeader = urlFilter.responseHeader;
      netResultBean.mResponseDataSize = urlFilter.responseDataSize;
    } 
    netResultBean.mErrorId = 691;
    netResultBean.mSubErrorId = urlFilter.statusCode;
    netResultBean.mIsBackground = false;
    if (!StringUtil.isEmpty(urlFilter.mimeType)) {
      netResultBean.mMimeType = urlFilter.mimeType;
    } else {
      netResultBean.mMimeType = MimeTypeUtil.fromUrl(url);
    } 
    netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
    netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    netResultBean.mIsWebview = true;
    netResultBean.mNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    netResultBean.mProtocolType = getProtocolType(url);
    return netResultBean;
  }
  
  /**
   * Builds a WebView result from one resource timing entry with the same span and floor rules as
   * timingToNetResult. The start is taken from fetchStart + navigationStart, and the response size
   * is encodedBodySize * 8, so an encodedBodySize of 1500 gives 12000.
   */
  private NetResultBean resourceToNetResult(WebviewResourceBean webviewResourceBean, String url) {
    if (webviewResourceBean == null || StringUtil.isEmpty(url))
      return null; 
    String domain = getDomain(url);
    if (StringUtil.isEmpty(domain))
      return null; 
    NetResultBean netResultBean = new NetResultBean();
    double dnsEnd = webviewResourceBean.domainLookupEnd * 1000.0D;
    double dnsStart = webviewResourceBean.domainLookupStart * 1000.0D;
    double connectEnd = webviewResourceBean.connectEnd * 1000.0D;
    double connectStart = webviewResourceBean.connectStart * 1000.0D;
    double requestStart = webviewResourceBean.requestStart * 1000.0D;
    double sslStart = webviewResourceBean.secureConnectionStart * 1000.0D;
    double responseStart = webviewResourceBean.responseStart * 1000.0D;
    double responseEnd = webviewResourceBean.responseEnd * 1000.0D;
    double bodyBits = (webviewResourceBean.encodedBodySize * 8);
    netResultBean.mRequestUrl = url;
    netResultBean.mSocketId = 0;
    netResultBean.mLocalIpNew = "";
    netResultBean.mLocalIp = 0;
    netResultBean.mLocalPort = 0;
    String[] ipAndPort = resolveIpAndPort(url, domain);
    netResultBean.mTargetIpNew = ipAndPort[0];
    netResultBean.mTargetIp = ByteUtil.ipToNumber(ipAndPort[0]);
    netResultBean.mTargetPort = Integer.parseInt(ipAndPort[1]);
    List<String> list = getCnameArray(domain);
    int lastIndex = list.size() - 1;
    String lastCName = null;
    if (lastIndex >= 0)
      lastCName = list.get(list.size() - 1); 
    netResultBean.mLastCName = lastCName;
    netResultBean.mCNameArray = list;
    long hookStartUs = NetDataHandlerHolder.instance.getStartTimeUsec();
    long absoluteStartUs = toMicros((webviewResourceBean.fetchStart + webviewResourceBean.navigationStart) * 1000.0D, 1.0D);
    long startTimeUs = absoluteStartUs - hookStartUs;
    if (startTimeUs < 0L) {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.info("webview resource startTimeUs less than 0,currentStartTimeUs:" + absoluteStartUs
            + ",appStartHookTimeUsForJs:" + hookStartUs); 
      startTimeUs = toMicros(webviewResourceBean.fetchStart * 1000.0D, 1.0D);
    } 
    netResultBean.mStartTimeUs = startTimeUs;
    double dnsSpan = dnsEnd - dnsStart;
    int dnsTime = (int)toMicros(Math.abs(dnsSpan), 1.0D);
    int connectTime = (int)toMicros(Math.abs((connectEnd - connectStart)), 1.0D);
    double sslSpan = requestStart - sslStart;
    int measuredSslTime = (int)toMicros(Math.abs(sslSpan), 1.0D);
    int requestTime = (int)toMicros(Math.abs((responseStart - requestStart)), 1.0D);
    int responseTime = (int)toMicros(Math.abs((responseEnd - responseStart)), 1.0D);
    int downloadSpan = (int)toMicros(Math.abs((requestStart - responseStart)), 1.0D);
    int responseSize = (int)toMicros(Math.abs(bodyBits), 1.0D);
    // sslTime starts at the 1000 floor and takes the measured span only for https spans of 1000 or
    // more; non-https URLs get 0.
    int sslTime = 1000;
    netResultBean.mDnsTimeUs = (Math.abs(dnsSpan) < 1000.0D) ? 1000 : dnsTime;
    if (url.startsWith("https://")) {
      if (!(Math.abs(sslSpan) < 1000.0D))
        sslTime = measuredSslTime; 
    } else {
      sslTime = 0;
    } 
    netResultBean.mSslTimeUs = sslTime;
    netResultBean.mConnectTimeUs = connectTime;
    netResultBean.mRequestTimeUs = requestTime;
    netResultBean.mResponseTimeUs = responseTime;
    netResultBean.mDownloadTimeUs = (int)(downloadSpan * 0.8F);
    netResultBean.mEndTimeUs = netResultBean.mStartTimeUs + requestTime;
    netResultBean.mRequestHeader = "";
    netResultBean.mRequestDataSize = 0;
    netResultBean.mResponseHeader = "";
    netResultBean.mResponseDataSize = responseSize;
    netResultBean.mErrorId = 200;
    netResultBean.mNetStateInfo = agent.getDeviceMonitor().getNetStateInfo();
    netResultBean.mSubErrorId = 200;
    netResultBean.mProtocolType = getProtocolType(url);
    netResultBean.mIsBackground = false;
    netResultBean.mMimeType = MimeTypeUtil.fromUrl(url);
    netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
    netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    netResultBean.mIsWebview = true;
    netResultBean.mRequestHeaderGuid = "";
    netResultBean.mResponseHeaderGuid = "";
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    netResultBean.mNetworkStandard = NetworkStateInfo.getInstance(agent.getContext()).getNetworkSubtypeName();
    return netResultBean;
  }
  
  // Host part of an http(s) url: the text between "//" and the third slash.
  private String getDomain(String url) {
    // Only http and https URLs yield a host; any other input gives an empty string.
    if (StringUtil.isEmpty(url) || (!url
      .startsWith("http://") && !url.startsWith("https://")))
      return ""; 
    try {
      int hostStart = url.indexOf("/");
      Matcher matcher = Pattern.compile("/").matcher(url);
      int hostEnd = 0;
      int slashCount = 0;
      while (matcher.find() && 
        ++slashCount != 3);
      if (slashCount != 0)
        hostEnd = matcher.start(); 
      if (hostEnd > 0) {
        hostStart += 2;
        if (hostEnd >= hostStart && hostEnd < url.length())
          return url.substring(hostStart, hostEnd); 
      } 
    } catch (Exception exception) {
      log.error("get domain by requestUrl exception,requestUrl:" + url, exception);
    } 
    return "";
  }
  
  /**
   * Returns {ip, port}. Both stay null on empty input; a failed lookup leaves only the IP null,
   * so the later Integer.parseInt calls still get the port. Resolved IPs are cached per host and
   * cleared on stop.
   */
  private String[] resolveIpAndPort(String url, String domain) {
    String[] ipAndPort = new String[2];
    if (StringUtil.isEmpty(url) || StringUtil.isEmpty(domain))
      return ipAndPort; 
    try {
      // A host without a colon gets the scheme's default port, 80 or 443. A host:port pair is
      // split and keeps its explicit port, so "h.com:8080" looks up h.com and returns port "8080".
      if (!domain.contains(":")) {
        if (url.startsWith("http://")) {
          ipAndPort[1] = "80";
          String cachedIp = this.domainIpCache.get(domain);
          if (cachedIp != null) {
            ipAndPort[0] = cachedIp;
          } else {
            ipAndPort[0] = InetAddress.getByName(domain).getHostAddress();
            this.domainIpCache.put(domain, ipAndPort[0]);
          } 
        } else if (url.startsWith("https://")) {
          ipAndPort[1] = "443";
          String cachedIp = this.domainIpCache.get(domain);
          if (cachedIp != null) {
            ipAndPort[0] = cachedIp;
          } else {
            ipAndPort[0] = InetAddress.getByName(domain).getHostAddress();
            this.domainIpCache.put(domain, ipAndPort[0]);
          } 
        } 
      } else {
        String[] hostAndPort = domain.split(":");
        String host = hostAndPort[0];
        ipAndPort[1] = hostAndPort[1];
        String cachedIp = this.domainIpCache.get(host);
        if (cachedIp != null) {
          ipAndPort[0] = cachedIp;
        } else {
          ipAndPort[0] = InetAddress.getByName(host).getHostAddress();
          this.domainIpCache.put(host, ipAndPort[0]);
        } 
      } 
    } catch (UnknownHostException unknownHostException) {
      // A failed lookup is logged, and whatever was set before the failure, such as the port, is
      // returned.
      log.error("getIPAndPortByDomain error", unknownHostException);
    } catch (Exception exception) {
      log.error("getIPAndPortByDomain error", exception);
    } 
    return ipAndPort;
  }
  
  /**
   * Returns the CNAME chain for a host, without any :port. The native lookup runs only when
   * domainIpCache already holds the host, which callers ensure by calling resolveIpAndPort first.
   * The native string is split on '#' and its first field dropped, so "x#a.cdn#b.cdn" gives
   * [a.cdn, b.cdn]. A null string yields an empty list.
   */
  private List<String> getCnameArray(String domain) {
    List<String> list = new ArrayList<String>();
    if (StringUtil.isEmpty(domain))
      return list; 
    boolean contains = domain.contains(":");
    boolean cached = false;
    if (contains)
      domain = domain.split(":")[0]; 
    if (StringUtil.isEmpty(domain)) {
      if (AgentConfig.getInstance().debugEnabled.get())
        log.info("js merge netresult domain is empty"); 
    } else {
      cached = this.domainIpCache.containsKey(domain);
    } 
    if (cached)
      try {
        String cnames = this.netJniUtil.getDNSCNAME(domain);
        if (cnames != null) {
          String[] fields = cnames.split("#");
          for (int i = 1; i < fields.length; i++)
            list.add(fields[i].trim()); 
        } 
      } catch (Throwable throwable) {
        log.error("get CNAME Array by domain error,domain =" + domain, throwable);
      }  
    return list;
  }
  
  /**
   * Maps the URL scheme to a protocol type: http 1, https 2, h2c 3, h2 4, ws 5, wss 6, and 7 for
   * anything else or an empty URL.
   */
  private static int getProtocolType(String url) {
    int protocolType = 7;
    if (StringUtil.isEmpty(url))
      return 7; 
    if (url.startsWith("http://")) {
      protocolType = 1;
    } else if (url.startsWith("https://")) {
      protocolType = 2;
    } else if (url.startsWith("h2://")) {
      protocolType = 4;
    } else if (url.startsWith("h2c://")) {
      protocolType = 3;
    } else if (url.startsWith("ws://")) {
      protocolType = 5;
    } else if (url.startsWith("wss://")) {
      protocolType = 6;
    } 
    return protocolType;
  }
  
  /**
   * Walks tcpErrSessions after sessionIndex and disables entries with the same remote address and
   * port that started 0 to 1,000,000 after the given session. Entries that started no more than
   * 1,000,000 before nowUs, and entries that started before the session, are skipped. The walk
   * stops at the first gap above 1,000,000. For example, with the session at 5,000,000, an entry
   * at 5,400,000 to the same endpoint is disabled, and one at 6,200,000 ends the walk.
   */
  private static void markSameTcpSessions(List<NetworkSession> tcpErrSessions, NetworkSession session, int sessionIndex, long nowUs) {
    int index = sessionIndex;
    while (true) {
      index++;
      if (index >= tcpErrSessions.size())
        return; 
      NetworkSession networkSession = tcpErrSessions.get(index);
      if (nowUs - networkSession
        .getStartTime() <= 1000000L)
        continue; 
      long gap = networkSession.getStartTime() - session.getStartTime();
      if (gap < 0L)
        continue; 
      if (gap > 1000000L)
        return; 
      if (TextUtils.equals(session.getRemoteAddress(), networkSession.getRemoteAddress()) && session
        .getRemotePort() == networkSession.getRemotePort())
        networkSession.disable(false); 
    } 
  }
  
  /**
   * Scans reportedSessions in order and returns true for a session to the same remote address and
   * port that started within 1,000,000. It returns false at the first entry whose start differs by
   * more than that, so entries after it are never checked.
   */
  private static boolean hasSimilarSession(NetworkSession session, List<NetworkSession> reportedSessions) {
    if (session == null)
      return false; 
    for (NetworkSession networkSession : reportedSessions) {
      if (Math.abs(networkSession.getStartTime() - session.getStartTime()) > 1000000L)
        return false; 
      if (TextUtils.equals(networkSession.getRemoteAddress(), session.getRemoteAddress()) && networkSession
        .getRemotePort() == session.getRemotePort())
        return true; 
    } 
    return false;
  }
  
  /**
   * Completes the results built for one session. It adds DNS time and CNAMEs from the matching DNS
   * record, and rewrites a relative or partial request URL into a full URL, or into a host:port
   * address when the URL is empty. It then settles protocol type and error ids and decides
   * mIsWebview. hostName starts as getProcessInfo(), or the DNS domain when that is blank.
   * webviewUrls collects URLs judged to be WebView traffic.
   */
  private void fillResultDetails(List<NetResultBean> results, Map<Long, DnsRecord> dnsRecords, NetworkSession networkSession, List<String> appRequestUrls, List<String> webviewUrls) {
    if (results == null || networkSession == null)
      return; 
    String hostName = networkSession.getProcessInfo();
    List<String> list = new ArrayList<String>();
    DnsRecord dnsRecord = findDnsSession(dnsRecords, networkSession);
    int dnsTimeUs;
    if (dnsRecord != null) {
      dnsTimeUs = (int)dnsRecord.getDnsTime();
      hostName = (hostName == null || hostName.trim().length() == 0) ? dnsRecord.getDomain() : hostName;
      list = dnsRecord.getCnameList();
    } else {
      dnsTimeUs = 0;
    } 
    int count = results.size();
    for (int i = 0; i < count; i++) {
      NetResultBean netResultBean = results.get(i);
      netResultBean.mDnsTimeUs = dnsTimeUs;
      netResultBean.mLastCName = (list != null && !list.isEmpty()) ? list.get(list.size() - 1) : null;
      netResultBean.mCNameArray = list;
      // The URL is trimmed. A non-empty one is completed in the labelled block below, and an empty
      // one becomes a host:port address in the else branch.
      String url = netResultBean.mRequestUrl.trim();
      if (url != null && url.length() != 0) {
        urlBuild: {
          // https URLs are taken as already complete; other URLs are completed only when a host
          // name is known.
          if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(hostName) && netResultBean != null && networkSession != null && 
            !url.startsWith("https://")) {
            String scheme;
            if (StringUtil.isEmpty(url)) {
              scheme = null;
            } else {
              if (url.startsWith("http://")) {
                scheme = "http://";
              } else if (url.startsWith("https://")) {
                scheme = "https://";
              } else if (url.startsWith("h2://")) {
                scheme = "h2://";
              } else if (url.startsWith("h2c://")) {
                scheme = "h2c://";
              } else if (url.startsWith("ws://")) {
                scheme = "ws://";
              } else if (url.startsWith("wss://")) {
                scheme = "wss://";
              } else if (url.startsWith("/")) {
                scheme = "http://";
              } else {
                scheme = null;
              } 
              if (scheme == null)
                scheme = "unknown://"; 
            } 
            String urlHost;
            if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(scheme)) {
              if (url.startsWith(scheme)) {
                String rest = url.substring(scheme.length());
                urlHost = rest.substring(0, rest.indexOf("/"));
              } else {
                urlHost = "";
              } 
            } else {
              urlHost = "";
            } 
            // The URL is rewritten only when it does not already contain scheme + hostName or
            // scheme + target IP.
            if (!url.contains(scheme + hostName) && !url.contains(scheme + netResultBean.mTargetIpNew)) {
              String host;
              if (hostName != null && hostName.trim().length() != 0) {
                // A hostName whose port differs from the connection's target port takes the target
                // port, so "h.com:8080" with target port 9090 becomes "h.com:9090".
                if (hostName.contains(":")) {
                  String[] hostAndPort = hostName.split(":");
                  if (hostAndPort.length >= 2) {
                    String portText = hostAndPort[1];
                    if (!StringUtil.isEmpty(portText)) {
                      try {
                        if (Integer.parseInt(portText) != netResultBean.mTargetPort) {
                          host = hostAndPort[0] + ":" + netResultBean.mTargetPort;
                        } else {
                          host = hostName;
                        } 
                      } catch (NumberFormatException numberFormatException) {
                        log.warn("parse targetPort exception，hostname:" + hostName);
                        log.error("parse targetPort exception:", numberFormatException);
                        host = hostName;
                      } 
                    } else {
                      host = hostName;
                    } 
                  } else {
                    host = hostName;
                  } 
                } else {
                  host = hostName;
                } 
              } else {
                host = netResultBean.mTargetIpNew;
              } 
              boolean secure = !(netResultBean.mSslTimeUs <= 0 && netResultBean.mTargetPort != 443);
              if (!StringUtil.isEmpty(scheme) && secure) {
                if ("http://".equals(scheme)) {
                  scheme = "https://";
                } else if ("h2c://".equals(scheme)) {
                  scheme = "h2://";
                } else if ("ws://".equals(scheme)) {
                  scheme = "wss://";
                } else if ("unknown://".equals(scheme)) {
                  scheme = "unknowns://";
                } 
              } 
              String fullUrl;
              if (url.startsWith("/")) {
                fullUrl = scheme + host + url;
              } else {
                if (!StringUtil.isEmpty(urlHost) && !StringUtil.isEmpty(host) && !host.equals(urlHost))
                  break urlBuild; 
                fullUrl = scheme + host + "/" + url;
              } 
              if (networkSession != null && fullUrl != null) {
                // Sessions with an alternate handler turn the placeholder into http(s) and use
                // getH2ProtocolCode. Sessions with a direct handler turn it into ws(s) and use
                // getWssProtocolCode. Other sessions take an HTTP code only for http(s) URLs.
                if (networkSession.hasAlternateHandler()) {
                  if (fullUrl.startsWith("unknown://")) {
                    fullUrl = "http://" + fullUrl.substring(10);
                  } else if (fullUrl.startsWith("unknowns://")) {
                    fullUrl = "https://" + fullUrl.substring(11);
                  } 
                  netResultBean.mProtocolType = ConfigHelper.getH2ProtocolCode(fullUrl);
                } else if (networkSession.hasDirectHandler()) {
                  if (fullUrl.startsWith("unknown://")) {
                    fullUrl = "ws://" + fullUrl.substring(10);
                  } else if (fullUrl.startsWith("unknowns://")) {
                    fullUrl = "wss://" + fullUrl.substring(11);
                  } 
                  netResultBean.mProtocolType = ConfigHelper.getWssProtocolCode(fullUrl);
                } else if (fullUrl.startsWith("http://") || fullUrl.startsWith("https://")) {
                  netResultBean.mProtocolType = ConfigHelper.getHttpProtocolCode(fullUrl);
                } 
              } 
              if (fullUrl != null && fullUrl.trim().length() != 0) {
                if (fullUrl.startsWith("unknown://")) {
                  netResultBean.mProtocolType = 7;
                  fullUrl = fullUrl.substring(10);
                } else if (fullUrl.startsWith("unknowns://")) {
                  netResultBean.mProtocolType = 7;
                  fullUrl = fullUrl.substring(11);
                } 
              } 
              netResultBean.mRequestUrl = fullUrl;
            } 
          } 
        } 
        // Decides WebView traffic. A request counts as an app request when its URL-decoded form,
        // or that form with all whitespace removed, is in the app's request list. Anything else is
        // WebView traffic unless its User-Agent header is present and contains none of Mozilla,
        // AppleWebKit, Chrome or Safari.
        if (appRequestUrls != null && webviewUrls != null && netResultBean != null && !StringUtil.isEmpty(netResultBean.mRequestUrl)) {
          String requestUrl = netResultBean.mRequestUrl;
          String decodedUrl;
          try {
            decodedUrl = URLDecoder.decode(requestUrl);
          } catch (Exception exception) {
            log.error("handle is webview :decode url exception!", exception);
            decodedUrl = requestUrl;
          } 
          boolean appRequest = appRequestUrls.contains(decodedUrl);
          if (!appRequest)
            appRequest = appRequestUrls.contains(decodedUrl.replaceAll("\\s*", "")); 
          if (appRequest) {
            netResultBean.mIsWebview = false;
          } else {
            netResultBean.mIsWebview = true;
            String userAgent;
            if (!StringUtil.isEmpty(netResultBean.mRequestHeader) && 
              !StringUtil.isEmpty(userAgent = ByteUtil.getHeaderValue("User-Agent", netResultBean.mRequestHeader)) && 
              !userAgent.contains("Mozilla") && !userAgent.contains("AppleWebKit") && 
              !userAgent.contains("Chrome") && !userAgent.contains("Safari")) {
              netResultBean.mIsWebview = false;
            } else {
              // WebView URLs go to webviewUrls and to webviewResourceNames while that set holds
              // fewer than 50. Once it holds 50, the next WebView URL sets the full flag and
              // empties the set. After that the JS-side fillers drop plain-HTTP entries instead of
              // checking the set.
              webviewUrls.add(requestUrl);
              if (!this.webviewResourceSetFull.get())
                if (this.webviewResourceNames.size() < 50) {
                  this.webviewResourceNames.add(requestUrl);
                } else {
                  this.webviewResourceSetFull.getAndSet(true);
                  this.webviewResourceNames.clear();
                }  
            } 
          } 
        } 
      } else {
        // For an empty URL the address is host:port. A dotted hostName without ':' gets the target
        // port appended. A hostName with neither '.' nor '[' is bracketed as an IPv6 address.
        // Without a hostName the target IP is used the same way. For example, "fe80::1" with port
        // 443 gives "[fe80::1]:443".
        String address;
        if (hostName != null && hostName.trim().length() != 0) {
          if (hostName.contains(".")) {
            if (!hostName.contains(":")) {
              address = hostName + ":" + netResultBean.mTargetPort;
            } else {
              address = hostName;
            } 
          } else if (!hostName.contains("[")) {
            address = "[" + hostName + "]:" + netResultBean.mTargetPort;
          } else {
            address = hostName;
          } 
        } else if (netResultBean.mTargetIpNew.contains(".")) {
          address = netResultBean.mTargetIpNew + ":" + netResultBean.mTargetPort;
        } else {
          address = "[" + netResultBean.mTargetIpNew + "]:" + netResultBean.mTargetPort;
        } 
        if (netResultBean != null && networkSession != null && address != null && address.trim().length() != 0) {
          if (networkSession.hasAlternateHandler()) {
            netResultBean.mProtocolType = ConfigHelper.getH2ProtocolCode(address);
          } else if (networkSession.hasDirectHandler()) {
            if (networkSession.getSslTime() <= 0 && networkSession
              .getRemotePort() != 443) {
              address = "ws://" + address;
            } else {
              address = "wss://" + address;
            } 
            netResultBean.mProtocolType = ConfigHelper.getWssProtocolCode(address);
          } else if (!address.startsWith("http://") && !address.startsWith("https://")) {
            netResultBean.mProtocolType = 7;
          } 
        } 
        // Results with error id 641 get their address rebuilt by RequestUrlCache.buildUrl.
        if (netResultBean.mErrorId == 641) {
          address = RequestUrlCache.getInstance().buildUrl(address, netResultBean.mTargetIpNew, netResultBean.mTargetPort, netResultBean.mStartTimeUs);
        } 
        netResultBean.mRequestUrl = address;
      } 
      if (netResultBean != null && networkSession != null) {
        // For plain sessions, an unset error id is taken from the status line of the response
        // header through parseStatusCode; "HTTP/1.1 404 Not Found" gives 404. Headers are kept
        // only for error ids of 400 and above, and ids below 600 are copied to mSubErrorId.
        // Sessions with handlers drop headers for 200, 101 and 301-399.
        if (!networkSession.hasAlternateHandler() && !networkSession.hasDirectHandler()) {
          if (netResultBean.mErrorId == 0) {
            int statusCode = parseStatusCode(netResultBean.mResponseHeader);
            netResultBean.mErrorId = ConfigHelper.mapResponseCode(statusCode, statusCode);
            netResultBean.mSubErrorId = statusCode;
          } 
          if (networkSession.getErrorCode() == 652)
            netResultBean.mSubErrorId = networkSession.getSubErrorCode(); 
          if (netResultBean.mErrorId < 400) {
            netResultBean.mRequestHeader = "";
            netResultBean.mResponseHeader = "";
          } 
          if (netResultBean.mErrorId < 600)
            netResultBean.mSubErrorId = netResultBean.mErrorId; 
        } else if (netResultBean.mErrorId == 200 || netResultBean
          .mErrorId == 101 || (netResultBean.mErrorId > 300 && netResultBean
          .mErrorId < 400)) {
          netResultBean.mRequestHeader = "";
          netResultBean.mResponseHeader = "";
        } 
      } 
      // Error id 101 forces protocol type 1.
      if (netResultBean.mErrorId == 101)
        netResultBean.mProtocolType = 1; 
      // Only http(s) results reach the checks against the configured URLs; the continue moves on
      // to the next result.
      if (netResultBean != null) {
        String requestUrl = netResultBean.mRequestUrl;
        if (StringUtil.isEmpty(requestUrl) || (!requestUrl.startsWith("http://") && !requestUrl.startsWith("https://")))
          continue; 
        String uploadUrl = AgentConfig.getInstance().getUploadUrl();
        String configUrl = AgentConfig.getInstance().getConfigUrl();
        String comparableUrl = requestUrl.trim();
        // the SDK's own server requests are never marked as webview
        if (!StringUtil.isEmpty(uploadUrl)) {
          uploadUrl = uploadUrl.trim();
          if (uploadUrl.lastIndexOf(":") > 5) {
            try {
              URL uRL = new URL(comparableUrl);
              String query = uRL.getQuery();
              comparableUrl = new StringBuilder().append(uRL.getProtocol()).append("://")
                  .append(uRL.getHost()).append(":").append(netResultBean.mTargetPort)
                  .append(uRL.getPath()).append(query == null ? "" : "?" + query).toString();
            } catch (MalformedURLException malformedURLException) {
              malformedURLException.printStackTrace();
            } 
            if (comparableUrl.equals(uploadUrl)) {
              netResultBean.mIsWebview = false;
              netResultBean.mRequestUrl = comparableUrl;
              continue;
            } 
          } 
        } 
        // The config URL check works the same way but uses a prefix match. comparableUrl may
        // already have been normalised by the upload check.
        if (!StringUtil.isEmpty(configUrl)) {
          configUrl = configUrl.trim();
          if (configUrl.lastIndexOf(":") > 5) {
            try {
              URL uRL = new URL(comparableUrl);
              String query = uRL.getQuery();
              comparableUrl = new StringBuilder().append(uRL.getProtocol()).append("://")
                  .append(uRL.getHost()).append(":").append(netResultBean.mTargetPort)
                  .append(uRL.getPath()).append(query == null ? "" : "?" + query).toString();
            } catch (MalformedURLException malformedURLException) {
              malformedURLException.printStackTrace();
            } 
            if (comparableUrl.startsWith(configUrl)) {
              netResultBean.mIsWebview = false;
              netResultBean.mRequestUrl = comparableUrl;
              continue;
            } 
          } 
        } 
        String currentUrl = netResultBean.mRequestUrl;
        // This is the last check when neither configured URL has a port. If the upload URL is
        // empty, uploadUrl is still empty here, so it only matches an empty request URL.
        if (currentUrl.equals(uploadUrl) || currentUrl.startsWith(configUrl))
          netResultBean.mIsWebview = false; 
      } 
    } 
  }
  
  /**
   * Reads the second space-separated token of the header as the status code. Null, empty or
   * single-token text gives 0; a non-numeric token is logged and gives -1.
   */
  private int parseStatusCode(String header) {
    if (header != null && header.length() > 0) {
      int statusCode = -1;
      String[] tokens = header.split(" ");
      if (tokens.length <= 1)
        return 0; 
      try {
        statusCode = Integer.valueOf(tokens[1]).intValue();
        if (AgentConfig.getInstance().debugEnabled.get())
          log.debug("getStateCode:" + statusCode); 
      } catch (NumberFormatException numberFormatException) {
        numberFormatException.printStackTrace();
        log.info("get state code error,header:" + header);
        log.error("get state code error,header:", numberFormatException);
      } 
      return statusCode;
    } 
    return 0;
  }
  
  private static DnsRecord findDnsSession(Map<Long, DnsRecord> dnsRecords, NetworkSession networkSession) {
    if (dnsRecords == null || networkSession == null || dnsRecords.isEmpty())
      return null; 
    String remoteAddress = networkSession.getRemoteAddress();
    String domainName = networkSession.getDomainName();
    long startTime = networkSession.getStartTime();
    for (Map.Entry<Long, DnsRecord> entry : dnsRecords.entrySet()) {
      if (entry.getValue().getStartTime() >= startTime)
        continue; 
      String domain = entry.getValue().getDomain();
      if (domainName != null && domainName.length() > 0) {
        if (domain != null && domain.equals(domainName))
          return entry.getValue(); 
        continue;
      } 
      String ipList = entry.getValue().getIpList();
      // Records in the map built by getNetResults always have a non-empty IP list, so this early
      // null return does not fire for them.
      if (StringUtil.isEmpty(ipList))
        return null; 
      String[] ips = ipList.split("@");
      if (ips != null && ips.length > 0)
        for (String ip : ips) {
          String normalizedIp = NetDataHandler.normalizeIp(ip);
          if (normalizedIp.equals(remoteAddress))
            return entry.getValue(); 
        }  
    } 
    return null;
  }
  
  // Pairs queued requests with responses of a session into net results.
  private List<NetResultBean> buildSessionResults(NetworkSession networkSession) {
    if (networkSession == null)
      return null; 
    Queue<Http2StreamBase> requests = networkSession.getPrimaryQueue();
    int index = 0;
    int requestCount;
    if (requests != null) {
      requestCount = requests.size();
    } else {
      requestCount = 0;
    } 
    ArrayList<NetResultBean> results = new ArrayList<NetResultBean>();
    // With no queued requests, a lone outbound stream is reported as a session-level result and
    // the session is marked orphan-handled. This needs no inbound stream, a session that is not
    // ignored, and an outbound stream that is not a closed WebSocket.
    if (requestCount == 0) {
      if (networkSession.getHandlerOutbound() != null && networkSession.getHandlerInbound() == null && !networkSession
        .isIgnored() && !isHttp2Finished(networkSession.getHandlerOutbound())) {
        NetResultBean netResultBean = buildFromSession(networkSession, networkSession.getHandlerOutbound());
        if (netResultBean != null) {
          networkSession.setOrphanHandled(true);
          results.add(netResultBean);
        } 
      } 
    } else {
      Queue<Http2StreamBase> responses = networkSession.getSecondaryQueue();
      if (responses != null) {
        int responseCount = responses.size();
        // Pairing runs only when there are at least as many requests as responses, so
        // requests.poll() in the loop always returns an element. Each response is paired with the
        // next request in queue order, and both are consumed even when no result is built.
        if (requestCount >= responseCount && !networkSession.isIgnored()) {
          Http2StreamBase response = responses.poll();
          int taken = 1;
          // taken counts responses taken so far and never goes above responseCount.
          while (response != null && responseCount >= taken) {
            Http2StreamBase request = requests.poll();
            // A request that started after its response stops the pairing. The rest of the queues
            // are left as they are, and the outbound stream is reported instead.
            if (request.getStartTime() < response.getStartTime()) {
              if (!isHttp2Finished(request) && !isHttp2Finished(response)) {
                NetResultBean netResultBean = buildPairResult(networkSession, request, response);
                if (netResultBean != null)
                  results.add(netResultBean); 
              } 
              // For example, with 3 responses, taken goes 1, 2, 3 and the loop stops when it would
              // reach 4.
              if (responseCount >= ++taken) {
                response = responses.poll();
                continue;
              } 
              response = null;
              continue;
            } 
            if (AgentConfig.getInstance().debugEnabled.get())
              log.debug("过滤元素接收时间小于元素请求时间的数据....targetIp:" + networkSession
                  .getRemoteAddress() + ":" + networkSession
                  .getRemotePort()); 
            if (!isHttp2Finished(networkSession.getHandlerOutbound())) {
              NetResultBean netResultBean = buildFromSession(networkSession, networkSession.getHandlerOutbound());
              if (netResultBean != null) {
                networkSession.setOrphanHandled(true);
                results.add(netResultBean);
              } 
            } 
            break;
          } 
        } 
      } 
      // When the session has finished, unpaired requests are reported. The first one is paired
      // with the outbound stream. If that stream has no status code or raw text, the continue
      // skips the reset below, so every leftover request is tried against it and dropped.
      // Otherwise the later requests get no response and error id 642.
      if (networkSession.isFinished() && !networkSession.isIgnored()) {
        int remaining = requests.size();
        if (requests.size() > 0) {
          Http2StreamBase[] leftRequests = requests.toArray(new Http2StreamBase[remaining]);
          Http2StreamBase orphanResponse = networkSession.getHandlerOutbound();
          int count = leftRequests.length;
          for (; index < count; index++) {
            NetResultBean netResultBean = buildPairResult(networkSession, leftRequests[index], orphanResponse);
            if (netResultBean != null) {
              if (orphanResponse != null) {
                if (orphanResponse.getStatusCode() == 0 || orphanResponse.getRawText() == null)
                  continue; 
              } else {
                netResultBean.mErrorId = 642;
              } 
              results.add(netResultBean);
              if (AgentConfig.getInstance().debugEnabled.get())
                log.debug(netResultBean.toString()); 
            } 
            orphanResponse = null;
          } 
        } 
      } 
    } 
    // A finished session's pending inbound stream is reported without a response and with error id
    // 641.
    if (networkSession.isFinished() && !networkSession.isIgnored()) {
      Http2StreamBase orphanRequest = networkSession.getHandlerInbound();
      if (orphanRequest != null && !networkSession.isIgnored()) {
        NetResultBean netResultBean = buildPairResult(networkSession, orphanRequest, null);
        if (netResultBean != null) {
          netResultBean.mErrorId = 641;
          results.add(netResultBean);
          if (AgentConfig.getInstance().debugEnabled.get())
            log.debug(netResultBean.toString()); 
        } 
      } 
    } 
    return results;
  }
  
  /**
   * Returns true only for a kind-2 WebSocketStream whose control frame is a close frame; other
   * streams and null give false.
   */
  private static boolean isHttp2Finished(Http2StreamBase stream) {
    if (stream == null)
      return false; 
    if (stream.getKind() == 2) {
      ControlFrame controlFrame = ((WebSocketStream)stream).getControlFrame();
      if (controlFrame != null && controlFrame.isClose())
        return true; 
    } 
    return false;
  }
  
  /**
   * Uses the network state captured with the stream or session when present, otherwise the
   * device's current state.
   */
  private NetStateInfoBean buildNetState(RequestContext snapshot) {
    NetStateInfoBean netStateInfoBean;
    if (snapshot != null) {
      netStateInfoBean = new NetStateInfoBean();
      netStateInfoBean.mNetType = snapshot.getNetType();
      netStateInfoBean.mNetworkStandard = snapshot.getNetworkStandard();
      netStateInfoBean.mSignal = snapshot.getSignal();
      netStateInfoBean.mAccessMode = DeviceMonitor.parseAccessMode(snapshot.getAccessMode());
    } else {
      netStateInfoBean = agent.getDeviceMonitor().getNetStateInfo();
    } 
    return netStateInfoBean;
  }
  
  /**
   * Builds a session-level result whose start is the session start plus the stream's start offset.
   */
  private NetResultBean buildFromSession(NetworkSession networkSession, Http2StreamBase stream) {
    if (networkSession == null || stream == null)
      return null; 
    NetResultBean netResultBean = buildBaseResult(networkSession);
    netResultBean.mStartTimeUs = networkSession.getStartTime() + stream.getStartTime();
    return netResultBean;
  }
  
  /**
   * Builds a result from session-level data alone: socket and address fields, connect and SSL
   * time, and an error id from mapResponseCode(errorCode, 652). mSubErrorId is the session error
   * code when it is 400-599, otherwise the sub-error code. The first HTTP/2 or WebSocket stream
   * among the queued requests, or failing that among the queued responses, then overrides both
   * error ids through fillErrorCode.
   */
  private NetResultBean buildBaseResult(NetworkSession networkSession) {
    if (networkSession == null)
      return null; 
    NetResultBean netResultBean = new NetResultBean();
    netResultBean.mSocketId = networkSession.getSocketId();
    netResultBean.mStartTimeUs = networkSession.getStartTime();
    netResultBean.mEndTimeUs = networkSession.getEndTime();
    netResultBean.mConnectTimeUs = networkSession.getFirstDelay();
    netResultBean.mSslTimeUs = networkSession.getSslTime();
    netResultBean.mNetStateInfo = buildNetState(networkSession.getNetSnapshot());
    netResultBean.mTargetIpNew = networkSession.getRemoteAddress();
    netResultBean.mTargetIp = ByteUtil.ipToNumber(netResultBean.mTargetIpNew);
    netResultBean.mTargetPort = networkSession.getRemotePort();
    netResultBean.mLocalIpNew = networkSession.getLocalIp();
    netResultBean.mLocalIp = ByteUtil.ipToNumber(netResultBean.mLocalIpNew);
    netResultBean.mLocalPort = networkSession.getLocalPort();
    netResultBean.mSubErrorId = (networkSession.getErrorCode() >= 400 && networkSession.getErrorCode() < 600)
        ? networkSession.getErrorCode() : networkSession.getSubErrorCode();
    netResultBean.mProtocolType = ConfigHelper.getHttpProtocolCode(null);
    netResultBean.mErrorId = ConfigHelper.mapResponseCode(networkSession.getErrorCode(), 652);
    if (networkSession != null) {
      // request streams first; response streams only if no request set the error
      boolean filled = false;
      Queue<Http2StreamBase> requests = networkSession.getPrimaryQueue();
      if (requests != null && !requests.isEmpty()) {
        Iterator<Http2StreamBase> iterator = requests.iterator();
        while (iterator.hasNext()) {
          if (fillErrorCode(iterator.next(), netResultBean)) {
            filled = true;
            break;
          } 
        } 
      } 
      if (!filled) {
        Queue<Http2StreamBase> responses = networkSession.getSecondaryQueue();
        if (responses != null && !responses.isEmpty()) {
          Iterator<Http2StreamBase> iterator = responses.iterator();
          while (iterator.hasNext() && !fillErrorCode(iterator.next(), netResultBean));
        } 
      } 
    } 
    // Sessions with handlers switch to the H2 or WSS protocol code.
    if (networkSession.hasAlternateHandler()) {
      netResultBean.mProtocolType = ConfigHelper.getH2ProtocolCode(null);
    } else if (networkSession.hasDirectHandler()) {
      netResultBean.mProtocolType = ConfigHelper.getWssProtocolCode(null);
    } 
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    return netResultBean;
  }
  
  /**
   * Builds one result from a request stream and its response, or uses error id 642 when response
   * is null. Stream times are offsets from the session start, so start = session start + request
   * start and end = session start + response end. The response time is the gap from request end to
   * response start.
   */
  private NetResultBean buildPairResult(NetworkSession networkSession, Http2StreamBase request, Http2StreamBase response) {
    if (networkSession == null || request == null)
      return null; 
    NetResultBean netResultBean = new NetResultBean();
    long sessionStart = networkSession.getStartTime();
    netResultBean.mSocketId = networkSession.getSocketId();
    netResultBean.mLocalIpNew = networkSession.getLocalIp();
    netResultBean.mLocalIp = ByteUtil.ipToNumber(netResultBean.mLocalIpNew);
    netResultBean.mLocalPort = networkSession.getLocalPort();
    netResultBean.mTargetIpNew = networkSession.getRemoteAddress();
    netResultBean.mTargetIp = ByteUtil.ipToNumber(netResultBean.mTargetIpNew);
    netResultBean.mTargetPort = networkSession.getRemotePort();
    netResultBean.mDnsTimeUs = 0;
    netResultBean.mConnectTimeUs = networkSession.getFirstDelay();
    netResultBean.mSslTimeUs = networkSession.getSslTime();
    netResultBean.mIsBackground = networkSession.isBackground();
    netResultBean.mStartTimeUs = sessionStart;
    netResultBean.mStartTimeUs = request.getStartTime() + sessionStart;
    netResultBean.mRequestTimeUs = request.getElapsed();
    netResultBean.mRequestDataSize = request.getPosition();
    netResultBean.mRequestHeader = request.getRawText();
    if (request instanceof RequestLineData) {
      netResultBean.mRequestHeaderGuid = ByteUtil.getRequestGuid(netResultBean.mRequestHeader);
      RequestLineData httpRequestStream = (RequestLineData)request;
      String url = httpRequestStream.getUrl();
      // A CONNECT target such as "h.com:443" gets a leading '/', so fillResultDetails treats it as
      // a path.
      netResultBean.mRequestUrl = ("connect".equalsIgnoreCase(httpRequestStream.getMethod()) && !StringUtil.isEmpty(url)
          && !url.startsWith("/") && !url.startsWith("http://") && !url.startsWith("https://")) ? ("/" + url) : url;
    } 
    netResultBean.mProtocolType = ConfigHelper.getHttpProtocolCode(netResultBean.mRequestUrl);
    // Requests on alternate-handler sessions are cast to Http2Stream and use its built URL when
    // that is non-blank.
    if (networkSession.hasAlternateHandler()) {
      String url = ((Http2Stream)request).buildUrl();
      if (url != null && url.trim().length() != 0)
        netResultBean.mRequestUrl = url; 
      netResultBean.mProtocolType = ConfigHelper.getH2ProtocolCode(netResultBean.mRequestUrl);
    } else if (networkSession.hasDirectHandler()) {
      netResultBean.mProtocolType = ConfigHelper.getWssProtocolCode(netResultBean.mRequestUrl);
    } 
    netResultBean.mNetStateInfo = buildNetState(request.getContext());
    if (response != null) {
      netResultBean.mResponseTimeUs = (int)(response.getStartTime() - request.getEndTime());
      int elapsed = response.getElapsed();
      // A response with bytes but zero elapsed time reports 999 as download time, so the download
      // time is not 0.
      netResultBean.mDownloadTimeUs = (response.getPosition() != 0 && elapsed == 0) ? 999 : elapsed;
      netResultBean.mEndTimeUs = sessionStart + response.getEndTime();
      netResultBean.mResponseDataSize = response.getPosition();
      // The status code sets both error ids first, and fillErrorCode then overrides them for
      // HTTP/2 and WebSocket responses.
      netResultBean.mErrorId = response.getStatusCode();
      netResultBean.mSubErrorId = response.getStatusCode();
      fillErrorCode(response, netResultBean);
      netResultBean.mResponseHeader = response.getRawText();
      if (response instanceof ResponseLineData) {
        netResultBean.mMimeType = ByteUtil.getMimeType(((ResponseLineData)response).getRawText());
        netResultBean.mResponseHeaderGuid = ByteUtil.getResponseGuid(netResultBean.mResponseHeader);
      } 
    } else {
      netResultBean.mErrorId = 642;
    } 
    netResultBean.mDeviceLocalDnsIp = AgentConfig.getLocalDnsIp();
    netResultBean.mDeviceLocalDns = ByteUtil.ipToNumber(AgentConfig.getLocalDnsIp());
    netResultBean.mIsWebview = false;
    netResultBean.mMemberId = DeviceMonitor.getMemberId();
    netResultBean.mKeyValue = DeviceMonitor.getUserKey();
    netResultBean.mNetworkStandard = NetworkStateInfo.getInstance(agent.getContext()).getNetworkSubtypeName();
    return netResultBean;
  }
  
  // Maps HTTP/2 stream codes and WebSocket close codes to error ids.
  private static boolean fillErrorCode(Http2StreamBase stream, NetResultBean netResultBean) {
    int http2ErrorId = 0;
    if (stream == null)
      return false; 
    byte kind = stream.getKind();
    int wsErrorId = 616;
    // For a kind-3 Http2Stream, the stream error code is mapped to an error id: 200 stays 200, 0
    // gives 0, unlisted codes give 652, 7 gives 616 and 6 gives 642. The raw code becomes
    // mSubErrorId, and true is returned so callers stop searching.
    if (kind == 3 && stream instanceof Http2Stream) {
      int resetCode = ((Http2Stream)stream).getErrorCode();
      if (resetCode != 200) {
        switch (resetCode) {
          case 0:
            break;
          case 1:
            http2ErrorId = 641;
            break;
          case 2:
          case 3:
          case 8:
          case 9:
          case 11:
          case 12:
            http2ErrorId = 652;
            break;
          case 4:
            http2ErrorId = 615;
            break;
          case 5:
          case 10:
            http2ErrorId = 703;
            break;
          case 6:
            http2ErrorId = 642;
            break;
          case 7:
            http2ErrorId = 616;
            break;
          default:
            http2ErrorId = 652;
            break;
        } 
      } else {
        http2ErrorId = 200;
      } 
      netResultBean.mErrorId = http2ErrorId;
      netResultBean.mSubErrorId = resetCode;
      return true;
    } 
    // For a kind-2 WebSocketStream, close codes 1000-4999 are mapped to an error id and codes
    // outside that range to 200. Codes 1007, 1008, 1009, 1012 and 1013 keep the starting value
    // 616, and codes from 1016 up fall to 200. For example, 1006 gives 641 and 1015 gives 653.
    if (kind == 2 && stream instanceof WebSocketStream) {
      int closeCode = ((WebSocketStream)stream).getCloseCode();
      if (closeCode >= 1000 && closeCode < 5000) {
        switch (closeCode) {
          case 1000:
            wsErrorId = 200;
            break;
          case 1001:
            wsErrorId = 642;
            break;
          case 1002:
            wsErrorId = 641;
            break;
          case 1003:
            wsErrorId = 643;
            break;
          case 1004:
            wsErrorId = 200;
            break;
          case 1005:
            wsErrorId = 642;
            break;
          case 1006:
            wsErrorId = 641;
            break;
          case 1007:
          case 1008:
          case 1009:
          case 1012:
          case 1013:
            break;
          case 1010:
            wsErrorId = 642;
            break;
          case 1011:
            wsErrorId = 641;
            break;
          case 1014:
            wsErrorId = 200;
            break;
          case 1015:
            wsErrorId = 653;
            break;
          default:
            wsErrorId = 200;
            break;
        } 
      } else {
        wsErrorId = 200;
      } 
      netResultBean.mErrorId = wsErrorId;
      netResultBean.mSubErrorId = closeCode;
      return true;
    } 
    // Other stream kinds leave the bean untouched and return false.
    return false;
  }
}
