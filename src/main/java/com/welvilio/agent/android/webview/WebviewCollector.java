/*
 * Collects WebView page telemetry (navigation timing, resource entries, XHR records, JavaScript
 * errors and crash dumps) into concurrent queues that other agent code reads back through the
 * getters and drain methods. Page payloads arrive as JSON through handlePageData. They are either
 * parsed at once or held per URL until flushPendingPageData, where they are checked against the
 * URL filters gathered by addUrlFilter. Parsing a payload fills the resource and error queues,
 * records an info bean, and remembers the page's navigationStart so that XHR records from
 * handleXhrData can be stamped with it. recordPerformance turns a navigation timing sample into a
 * result bean, using the resource string that addResources left in elementsInfo and then resetting
 * it. start hands the collector to MessengerHolder once, and stop quits it and clears every queue
 * and map.
 */
package com.welvilio.agent.android.webview;

import android.os.Build;
import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ReceivedData;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.data.WebviewElementsBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTimingBean;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.FileUtil;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentModule;
import com.welvilio.core.AgentImpl;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebviewCollector extends AgentModule {
   /**
    * Resource descriptors for the current page. addResources replaces this string whole, and
    * recordPerformance reads it and then resets it to empty on both of its branches.
    */
   private String elementsInfo = "";
   private Queue<WebviewResultBean> resultQueue = null;
   private Queue<WebviewCrashBean> crashQueue = null;
   private Queue<WebViewInfoBean> infoQueue;
   private Queue<XhrDataBean> xhrQueue;
   private Queue<WebviewResourceBean> resourceQueue;
   /**
    * errorQueue holds errors parsed from page payloads and is drained into the next info bean;
    * jsErrorQueue holds errors from handleWebViewError and is drained only by getJsErrors.
    */
   private Queue<WebViewErrorBean> errorQueue;
   private Queue<WebViewErrorBean> jsErrorQueue;
   /**
    * Filters consulted by matchesUrlFilter; flushPendingPageData drops page data, info beans and
    * resources whose URL matches one.
    */
   private Queue<UrlFilter> urlFilterQueue;
   /**
    * Deferred page payloads keyed by page URL; a later entry for the same URL replaces the earlier
    * one until flushPendingPageData or removePageData removes it.
    */
   private Map<String, PageDataEntry> pageDataMap;
   /**
    * Page URL to navigationStart, written for each parsed page and read to stamp XHR records with
    * the start of the page that issued them.
    */
   private Map<String, Long> navigationStartMap;

   public WebviewCollector(AgentImpl context) {
      super(context);
      this.resultQueue = new ConcurrentLinkedQueue<WebviewResultBean>();
      this.crashQueue = new ConcurrentLinkedQueue<WebviewCrashBean>();
      this.infoQueue = new ConcurrentLinkedQueue<WebViewInfoBean>();
      this.xhrQueue = new ConcurrentLinkedQueue<XhrDataBean>();
      this.resourceQueue = new ConcurrentLinkedQueue<WebviewResourceBean>();
      this.errorQueue = new ConcurrentLinkedQueue<WebViewErrorBean>();
      this.jsErrorQueue = new ConcurrentLinkedQueue<WebViewErrorBean>();
      this.urlFilterQueue = new ConcurrentLinkedQueue<UrlFilter>();
      this.pageDataMap = new ConcurrentHashMap<String, PageDataEntry>();
      this.navigationStartMap = new ConcurrentHashMap<String, Long>();
   }

   /**
    * Always returns true; the synchronized block makes repeated or concurrent calls start
    * MessengerHolder at most once until stop resets the flag.
    */
   public final boolean start() {
      if(AgentConfig.getInstance().debugEnabled.get()) {
         this.log.debug("Webview started...isCollectorStarted == " + this.collectorStarted);
      }

      synchronized(this) {
         if(!this.collectorStarted) {
            MessengerHolder.instance.start(this);
            this.collectorStarted = true;
         }

         return true;
      }
   }

   /**
    * Quits the messenger and releases the bridge before clearing the buffers, so data collected
    * but not yet read by the getters is discarded. elementsInfo is not reset here.
    */
   public final boolean stop() {
      if(AgentConfig.getInstance().debugEnabled.get()) {
         this.log.debug("Webview stopped...");
      }

      MessengerHolder.instance.quit();
      WelvilioJavaScriptBridge.getInstance().release();
      this.collectorStarted = false;
      this.resultQueue.clear();
      this.crashQueue.clear();
      this.infoQueue.clear();
      this.xhrQueue.clear();
      this.resourceQueue.clear();
      this.errorQueue.clear();
      this.jsErrorQueue.clear();
      this.urlFilterQueue.clear();
      this.pageDataMap.clear();
      this.navigationStartMap.clear();
      return true;
   }

   public final void setElementsInfo(String elementsInfo) {
      this.elementsInfo = elementsInfo;
   }

   /**
    * Locks on the queue so two concurrent drains cannot interleave their polls; the null check
    * covers a poll that still returns nothing after isEmpty was false.
    */
   private List<WebviewCrashBean> drainCrashBeans() {
      synchronized(this.crashQueue) {
         ArrayList<WebviewCrashBean> crashBeans = new ArrayList<WebviewCrashBean>();

         while(!this.crashQueue.isEmpty()) {
            WebviewCrashBean crashBean = this.crashQueue.poll();
            if(crashBean != null) {
               crashBeans.add(crashBean);
            }
         }

         return crashBeans;
      }
   }

   public final List<WebviewCrashBean> getCrashBeans() {
      return this.drainCrashBeans();
   }

   /**
    * Empties the result queue into a new list, so each result bean is returned by exactly one
    * call.
    */
   public final List<WebviewResultBean> drainResultBeans() {
      synchronized(this.resultQueue) {
         ArrayList<WebviewResultBean> resultBeans = new ArrayList<WebviewResultBean>();

         while(!this.resultQueue.isEmpty()) {
            WebviewResultBean resultBean = this.resultQueue.poll();
            if(resultBean != null) {
               resultBeans.add(resultBean);
            }
         }

         return resultBeans;
      }
   }

   /**
    * Builds a crash bean from the bridge's crash info and substitutes a fixed placeholder text for
    * each missing field, so the bean never carries a null string.
    */
   final void addMetaJsError(CrashInfo crashInfo) {
      try {
         String errorDump = crashInfo.getErrorDump();
         long startTime = crashInfo.getStartTime();
         String errorType = parseFirstLineName(errorDump);
         String webviewName = crashInfo.getWebviewName();
         String requestUrl = crashInfo.getRequestUrl();
         String causedBy = crashInfo.getCausedBy();
         String userAgent = crashInfo.getUserAgent();
         WebviewCrashBean crashBean = new WebviewCrashBean();
         // Start time arrives in milliseconds and is stored in microseconds; for example, 1500 ms
         // becomes 1,500,000 µs.
         crashBean.mStartTimeUs = startTime * 1000L;
         if(requestUrl == null) {
            requestUrl = "RequestUrl not defined";
         }

         if(webviewName == null) {
            webviewName = "WebviewName not defined";
         }

         if(errorDump == null) {
            errorDump = "Errordump not defined";
         }

         if(errorType == null) {
            errorType = "ExceptionName not defined";
         }

         if(causedBy == null) {
            causedBy = "CausedBy not defined";
         }

         if(crashInfo.getUserAgent() == null) {
            userAgent = "UserAgent not defined";
         }

         crashBean.mRequestUrl = requestUrl;
         crashBean.mWebviewName = webviewName;
         crashBean.mErrorDump = errorDump;
         crashBean.mErrorType = errorType;
         crashBean.mCausedBy = causedBy;
         crashBean.mUserAgent = userAgent;
         boolean offered = this.crashQueue.offer(crashBean);
         if(AgentConfig.getInstance().debugEnabled.get()) {
            this.log.debug("offer mWebviewCrashBean " + offered);
         }
      } catch (Exception e) {
         this.log.error("WebviewCollector createMetaJSError", e);
      }

      // The listener is notified even when building the bean threw, so a data-changed event does
      // not guarantee that a new crash bean was queued.
      if(this.listener != null) {
         this.listener.onDataChanged();
      }

   }

   /**
    * Converts a page's navigation timing into a result bean with microsecond durations and queues
    * it, unless the load end fails the sanity check against first paint.
    */
   final void recordPerformance(NavigationTimingSource timing) {
      long loadEventEnd = timing.getLoadEventEnd();
      long reportTime = timing.getReportTime();
      // Each duration string goes through parseNonNegativeInt, so unparsable text becomes -1. A
      // first paint of -1 then fails the later firstPaintTime > 0 check and the sample is not
      // queued.
      int firstPaintTime = parseNonNegativeInt(timing.getFirstPaintTime());
      int unloadTime = parseNonNegativeInt(timing.getUnloadTime());
      int redirectTime = parseNonNegativeInt(timing.getRedirectTime());
      int cacheTime = parseNonNegativeInt(timing.getCacheTime());
      int dnsTime = parseNonNegativeInt(timing.getDnsTime());
      int connectTime = parseNonNegativeInt(timing.getConnectTime());
      int requestTime = parseNonNegativeInt(timing.getRequestTime());
      int responseTime = parseNonNegativeInt(timing.getResponseTime());
      int domLoadingTime = parseNonNegativeInt(timing.getDomLoadingTime());
      int pageRenderingTime = parseNonNegativeInt(timing.getPageRenderingTime());
      long domContentLoadedEventEnd = timing.getDomContentLoadedEventEnd();
      long domComplete = timing.getDomComplete();
      long secureConnectionStart = timing.getSecureConnectionStart();
      // A zero loadEventEnd means the load event has not finished; the end falls back to
      // domComplete, or to the time since reportTime when that is also zero, and the rendering time is
      // recomputed from domContentLoadedEventEnd.
      if(loadEventEnd == 0L) {
         if(domComplete == 0L) {
            // Example: reportTime lies 1000 ms before now and domContentLoadedEventEnd is 400, so
            // loadEventEnd becomes 1000 and the rendering time becomes 600.
            loadEventEnd = System.currentTimeMillis() - reportTime;
            pageRenderingTime = parseNonNegativeInt("" + (int)(loadEventEnd - domContentLoadedEventEnd));
         } else {
            pageRenderingTime = parseNonNegativeInt("" + (int)(domComplete - domContentLoadedEventEnd));
            loadEventEnd = domComplete;
         }
      }

      long now = System.currentTimeMillis();
      // navigation start relative to the agent start, on the uptime clock
      long navigationStart = SystemClock.uptimeMillis() - AgentConfig.getInstance().getUptimeBase() - (now - reportTime);
      loadEventEnd += navigationStart;
      // Only a positive shifted load end that lies beyond a positive first paint produces a
      // result. Any other sample is logged in debug mode and dropped, and elementsInfo is still
      // cleared.
      if(loadEventEnd > 0L && firstPaintTime > 0 && loadEventEnd > firstPaintTime) {
         WebviewPerformanceTimingBean timingBean = new WebviewPerformanceTimingBean();
         timingBean.mNavigationStartMs = navigationStart;
         timingBean.mUnloadEventStartMs = timing.getUnloadEventStart();
         timingBean.mUnloadEventEndMs = timing.getUnloadEventEnd();
         timingBean.mRedirectStartMs = timing.getRedirectStart();
         timingBean.mRedirectEndMs = timing.getRedirectEnd();
         timingBean.mFetchStartMs = timing.getFetchStart();
         timingBean.mDomainLookupStartMs = timing.getDomainLookupStart();
         timingBean.mDomainLookupEndMs = timing.getDomainLookupEnd();
         timingBean.mConnectStartMs = timing.getConnectStart();
         timingBean.mConnectEndMs = timing.getConnectEnd();
         timingBean.mSecureConnectionStartMs = secureConnectionStart;
         timingBean.mRequestStartMs = timing.getRequestStart();
         timingBean.mResponseStartMs = timing.getResponseStart();
         timingBean.mResponseEndMs = timing.getResponseEnd();
         timingBean.mDomLoadingMs = timing.getDomLoading();
         timingBean.mDomInteractiveMs = timing.getDomInteractive();
         timingBean.mDomContentLoadedEventStartMs = timing.getDomContentLoadedEventStart();
         timingBean.mDomContentLoadedEventEndMs = domContentLoadedEventEnd;
         timingBean.mDomCompleteMs = domComplete;
         timingBean.mLoadEventStartMs = timing.getLoadEventStart();
         timingBean.mLoadEventEndMs = loadEventEnd;
         WebviewResultBean resultBean = new WebviewResultBean();
         long startTimeUs = navigationStart * 1000L;
         resultBean.mStartTimeUs = navigationStart * 1000L;
         resultBean.mEndTimeUs = loadEventEnd * 1000L;
         resultBean.mWebviewName = timing.getWebviewName();
         // The caps in parseNonNegativeInt keep these products within int range: 60000 ms becomes
         // 60,000,000 µs and the negative marker 999000 becomes 999,000,000.
         resultBean.mFirstPaintTimeUs = (int)(firstPaintTime * 1000L);
         resultBean.mUnloadTimeUs = (int)(unloadTime * 1000L);
         resultBean.mRedirectTimeUs = (int)(redirectTime * 1000L);
         resultBean.mCacheTimeUs = (int)(cacheTime * 1000L);
         resultBean.mDnsTimeUs = (int)(dnsTime * 1000L);
         resultBean.mConnectTimeUs = (int)(connectTime * 1000L);
         resultBean.mRequestTimeUs = (int)(requestTime * 1000L);
         resultBean.mResponseTimeUs = (int)(responseTime * 1000L);
         resultBean.mDomLoadingTimeUs = (int)(domLoadingTime * 1000L);
         resultBean.mPageRenderingTimeUs = (int)(pageRenderingTime * 1000L);
         resultBean.mRequestUrl = timing.getRequestUrl();
         resultBean.mResponseDataSize = 0;
         // Element times are shifted by the navigation start in microseconds, so they share the
         // result's time base.
         List<WebviewElementsBean> elements = this.buildElements(this.elementsInfo, startTimeUs);
         resultBean.mWebViewElements = elements;
         if(secureConnectionStart == 0L) {
            resultBean.mSsltimeUs = 0L;
         } else {
            // SSL time is connectEnd minus secureConnectionStart in microseconds; for example, 120
            // and 80 ms give 40,000 µs. A zero secure start means no TLS and gives 0.
            resultBean.mSsltimeUs = timing.getConnectEnd() * 1000L - secureConnectionStart * 1000L;
         }

         resultBean.mWebviewPerformanceTiming = timingBean;
         // Cleared so that the next page's result does not reuse this page's resources.
         this.elementsInfo = "";
         String webviewName = resultBean.mWebviewName;
         // Results whose webview name is exactly "WebView@Class" are built but never queued.
         if(!"WebView@Class".equals(webviewName)) {
            boolean offered = this.resultQueue.offer(resultBean);
            if(AgentConfig.getInstance().debugEnabled.get()) {
               this.log.debug("offer webviewResultBuilder " + offered);
            }
         }
      } else {
         if(AgentConfig.getInstance().debugEnabled.get()) {
            this.log.info("filter loadTime greater than firstPaintTime");
         }

         this.elementsInfo = "";
      }
   }

   // each element has the form name@type@duration@fetchStart@responseEnd
   private List<WebviewElementsBean> buildElements(String elements, long startTimeUs) {
      // Descriptors are split on StringUtil.ITEM_SEPARATOR; a null string yields an empty list.
      List<WebviewElementsBean> result = new ArrayList<WebviewElementsBean>();
      List<String> addedKeys = new ArrayList<String>();
      StringBuilder keyBuilder = new StringBuilder();
      if(elements != null) {
         for(String element : elements.split(StringUtil.ITEM_SEPARATOR)) {
            try {
               String[] parts = element.trim().split("@");
               // Entries without exactly five '@'-separated fields are skipped, including a name
               // that itself contains '@'.
               if(parts.length == 5) {
                  double fetchStart = Double.parseDouble(parts[3]);
                  double responseEnd = Double.parseDouble(parts[4]);
                  // Adding 0.5 before rounding pushes values up; for example, fetchStart 12.3
                  // rounds to 13 and becomes 13000 µs, and 45.0 rounds to 46 and becomes 46000 µs.
                  long elementStartUs = Math.round(fetchStart + 0.5D) * 1000L;
                  long elementEndUs = Math.round(responseEnd + 0.5D) * 1000L;
                  WebviewElementsBean elementBean = new WebviewElementsBean();
                  elementBean.mStartTimeUs = elementStartUs;
                  elementBean.mEndTimeUs = elementEndUs;
                  elementBean.mRequestUrl = parts[0];
                  elementBean.mMimeType = parts[1];
                  // Start, end and URL are concatenated into a key, so an element repeated with
                  // identical timing is added only once.
                  keyBuilder.append(elementStartUs);
                  keyBuilder.append(elementEndUs);
                  keyBuilder.append(parts[0]);
                  String key = keyBuilder.toString();
                  keyBuilder.delete(0, keyBuilder.length());
                  if(!addedKeys.contains(key)) {
                     // When the start lies after the end, the end is set to the shifted start,
                     // giving a zero-length element instead of a negative one.
                     if(elementBean.mStartTimeUs > elementBean.mEndTimeUs) {
                        elementBean.mStartTimeUs += startTimeUs;
                        elementBean.mEndTimeUs = elementBean.mStartTimeUs;
                     } else {
                        elementBean.mStartTimeUs += startTimeUs;
                        elementBean.mEndTimeUs += startTimeUs;
                     }

                     result.add(elementBean);
                     addedKeys.add(key);
                  }
               }
            } catch (Throwable ignored) {
            }
         }
      }

      return result;
   }

   // negative values become 999000, values above 60000 are capped, unparsable input gives -1
   private static int parseNonNegativeInt(String value) {
      try {
         long parsed = Long.parseLong(value);
         // Examples: "250" gives 250, "-5" gives 999000, "75000" gives 60000, and "abc" or null
         // gives -1.
         return parsed < 0L?999000:(parsed > 60000L?60000:(int)parsed);
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Returns the text before the first colon on the first line of a dump; for example, "TypeError:
    * x is undefined" followed by a stack gives "TypeError". Null input gives "undefined".
    */
   private static String parseFirstLineName(String text) {
      if(text == null) {
         return "undefined";
      } else {
         BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));

         String firstLine;
         try {
            firstLine = reader.readLine();
         } catch (IOException e) {
            return "undefined";
         } finally {
            FileUtil.closeQuietly(reader);
         }

         // When splitting the line leaves no parts at all, "undefined" is returned.
         return firstLine == null?"undefined":(firstLine.split(":").length != 0?firstLine.split(":")[0]:"undefined");
      }
   }

   /**
    * Wraps the URL and code in a filter and hands it to the messenger; a code of -2 is dropped
    * without sending anything.
    */
   public static void addPendingUrl(String url, int code) {
      if(code != -2) {
         UrlFilter urlFilter = new UrlFilter(url, code);
         MessengerHolder.instance.sendWebViewError(urlFilter);
      }

   }

   /**
    * Sends an already built filter through the messenger without the code check that addPendingUrl
    * applies.
    */
   public static void submitPendingUrl(UrlFilter urlFilter) {
      MessengerHolder.instance.sendWebViewError(urlFilter);
   }

   public final void addUrlFilter(UrlFilter urlFilter) {
      this.urlFilterQueue.add(urlFilter);
   }

   /**
    * Parses one error from JSON, queues it for getJsErrors and forwards its fields to the
    * JavaScript bridge. Any exception is only logged.
    */
   public final void handleWebViewError(String json) {
      try {
         WebViewErrorBean errorBean = new Gson().fromJson(json, WebViewErrorBean.class);
         // The bean is queued before the bridge call, so a failure inside the bridge still leaves
         // the error queued.
         this.jsErrorQueue.add(errorBean);
         WelvilioJavaScriptBridge.getInstance()
            .javascriptError(errorBean.msg, errorBean.url, String.valueOf(errorBean.num), String.valueOf(errorBean.col), errorBean.stack, "", errorBean.time, "");
      } catch (Exception e) {
         this.log.error("parse webview error exception:", e);
      }

   }

   /**
    * Entries without a URL are ignored. Deferred entries wait in pageDataMap for
    * flushPendingPageData, and all others are parsed immediately.
    */
   public final void handlePageData(PageDataEntry entry) {
      if(entry != null && !StringUtil.isEmpty(entry.url)) {
         if(entry.deferred) {
            this.pageDataMap.put(entry.url, entry);
         } else {
            this.parseReceivedData(entry.data, entry.webviewName);
         }
      }

   }

   /**
    * Order matters here: resources and payload errors are queued before the info bean is built, so
    * the bean's snapshot includes this payload's resources and drains all pending payload errors.
    */
   private void parseReceivedData(String data, String webviewName) {
      try {
         ReceivedData receivedData = new Gson().fromJson(data, ReceivedData.class);
         List<ReceivedData.RDBean> resources = receivedData.getRD();
         ReceivedData.PDBean pageData = receivedData.getPD();
         List<List<String>> errors = receivedData.getED();
         // A payload with page data must pass checkPageData, or nothing from it is recorded. A
         // payload without page data skips the check and still contributes resources and errors.
         if(pageData != null && !this.checkPageData(pageData, resources)) {
            if(AgentConfig.getInstance().debugEnabled.get()) {
               this.log.warn("invalid  page data:" + data);
            }

            return;
         }

         long navigationStart;
         if(pageData != null) {
            navigationStart = pageData.getNs();
         } else {
            navigationStart = 0L;
         }

         // Without page data, resources get a navigationStart of 0.
         this.addResources(resources, navigationStart);
         this.addJsErrors(errors);
         if(pageData != null) {
            WebviewPerformanceTiming timing = new WebviewPerformanceTiming();
            timing.ns = pageData.getNs();
            timing.fs = pageData.getFs();
            timing.reqs = pageData.getReqs();
            timing.rsps = pageData.getRsps();
            timing.rspe = pageData.getRspe();
            timing.dcles = pageData.getDcles();
            timing.dclee = pageData.getDclee();
            timing.di = pageData.getDi();
            timing.dc = pageData.getDc();
            timing.dl = pageData.getDl();
            timing.les = pageData.getLes();
            timing.lee = pageData.getLee();
            timing.ues = pageData.getUes();
            timing.uee = pageData.getUee();
            timing.cs = pageData.getCs();
            timing.ce = pageData.getCe();
            timing.dls = pageData.getDls();
            timing.dle = pageData.getDle();
            timing.rds = pageData.getRds();
            timing.rde = pageData.getRde();
            timing.scs = pageData.getScs();
            WebViewInfoBean infoBean = new WebViewInfoBean();
            infoBean.pvid = pageData.getPvid();
            infoBean.url = pageData.getUrl();
            infoBean.webviewName = webviewName;
            infoBean.webviewPerformanceTiming = timing;
            // Resources are copied without being drained, while payload errors are drained, so
            // each error is attached to only one info bean.
            infoBean.webviewResources = this.collectResources(false, false);
            infoBean.webViewErrors = drainQueue(this.errorQueue, true);
            infoBean.jsErrorNumber = pageData.getJen();
            infoBean.pfl = pageData.getPfl();
            this.infoQueue.offer(infoBean);
            // Lets XHR records for this page, handled now or at the next flush, pick up its
            // navigationStart.
            this.navigationStartMap.put(infoBean.url, pageData.getNs());
            // The string arguments are phase durations taken as differences of timing marks; for
            // example, the DNS time is dle minus dls, so marks of 30 and 45 give "15".
            WelvilioJavaScriptBridge.getInstance()
               .logView(timing.ns, timing.lee, pageData.getUrl(), String.valueOf(timing.dcles), String.valueOf(timing.uee - timing.ues), String.valueOf(timing.rde - timing.rds), String.valueOf(timing.dls - timing.fs), String.valueOf(timing.dle - timing.dls), String.valueOf(timing.ce - timing.cs), String.valueOf(timing.rsps - timing.reqs), String.valueOf(timing.rspe - timing.rsps), String.valueOf(timing.dclee - timing.dl), String.valueOf(timing.lee - timing.dclee), timing.dc, timing.dcles, timing.dclee, "", "", timing.uee, timing.ues, timing.rds, timing.rde, timing.dls, timing.dle, timing.fs, timing.reqs, timing.cs, timing.ce, timing.rsps, timing.rspe, timing.dl, timing.scs, timing.di, timing.les);
         }
      } catch (Exception e) {
         this.log.error("parse ReceivedData exception:", e);
         return;
      }

   }

   // page data is valid when it has no resources or one of its resources shares the page's domain
   private boolean checkPageData(ReceivedData.PDBean pageData, List<ReceivedData.RDBean> resources) {
      // Null page data or a null resource list counts as invalid, while an empty resource list
      // passes once the timing and URL checks succeed.
      if(pageData == null || resources == null) {
         return false;
      }

      // A negative navigationStart, fetchStart or requestStart rejects the page.
      if(pageData.getNs() < 0L || pageData.getFs() < 0 || pageData.getReqs() < 0) {
         return false;
      }

      String url = pageData.getUrl();
      if(StringUtil.isEmpty(url)) {
         return false;
      }

      // With no resources there is nothing to compare against, so the page is accepted without a
      // domain check.
      if(resources.isEmpty()) {
         return true;
      }

      String domain = this.extractDomain(url);
      if(StringUtil.isEmpty(domain)) {
         return false;
      }

      String[] domainParts = domain.split("\\.");
      // These labels are passed as parts for StringUtil.isSameDomain to ignore when comparing domains.
      String[] ignoredParts = {"www", "com", "cn"};
      // The first resource whose host StringUtil.isSameDomain accepts validates the page. A page
      // whose own URL yields no domain is rejected before this loop.
      for(ReceivedData.RDBean resource : resources) {
         String resourceDomain = this.extractDomain(resource.getName());
         if(!StringUtil.isEmpty(resourceDomain) && StringUtil.isSameDomain(domainParts, resourceDomain.split("\\."), ignoredParts)) {
            return true;
         }
      }

      return false;
   }

   private String extractDomain(String url) {
      if(!StringUtil.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
         try {
            // indexOf("/") finds the first slash of "//", and adding 2 moves past both slashes to
            // the host.
            int hostStart = url.indexOf("/");
            Matcher matcher = Pattern.compile("/").matcher(url);
            int hostEnd = 0;
            int slashCount = 0;
            // the third slash ends the host part
            while(matcher.find() && ++slashCount != 3) {
            }

            if(slashCount != 0) {
               hostEnd = matcher.start();
            }

            // The host is returned only when the third slash lies after the host start and inside
            // the string.
            if(hostEnd > 0) {
               hostStart += 2;
               if(hostEnd >= hostStart && hostEnd < url.length()) {
                  return url.substring(hostStart, hostEnd);
               }
            }
         } catch (Exception e) {
            this.log.error("get domain by requestUrl exception,requestUrl:" + url, e);
         }

         return "";
      } else {
         return "";
      }
   }

   /**
    * Parses one XHR record and stamps it with its page's navigationStart when that page has
    * already been parsed; otherwise flushPendingPageData fills the value in later.
    */
   public final void handleXhrData(String json) {
      if(!StringUtil.isEmpty(json)) {
         if(AgentConfig.getInstance().debugEnabled.get()) {
            this.log.debug("create meta xhr,curr thread:" + Thread.currentThread().getName());
            this.log.debug("create meta xhr:" + json);
         }

         try {
            XhrDataBean xhrData = new Gson().fromJson(json, XhrDataBean.class);
            // The lookup uses the exact page URL; the http to https fallback exists only in
            // flushPendingPageData.
            Long navigationStart = this.navigationStartMap.get(xhrData.pageUrl);
            if(navigationStart != null) {
               long navigationStartValue = navigationStart;
               xhrData.timingNavigationStart = navigationStartValue;
               if(navigationStartValue < 0L && AgentConfig.getInstance().debugEnabled.get()) {
                  this.log.warn("invalid timing navigationStart:" + navigationStartValue);
               }
            }

            this.xhrQueue.offer(xhrData);
         } catch (Exception e) {
            this.log.error("parse xhr bean exception:", e);
            return;
         }

      }
   }

   /**
    * Queues one resource bean per entry and rebuilds elementsInfo in the
    * name@type@duration@fetchStart@responseEnd form that buildElements reads back.
    */
   private void addResources(List<ReceivedData.RDBean> resources, long navigationStart) {
      if(resources != null && !resources.isEmpty()) {
         try {
            StringBuilder elementsBuilder = new StringBuilder();

            for(ReceivedData.RDBean resource : resources) {
               WebviewResourceBean resourceBean = new WebviewResourceBean();
               resourceBean.navigationStart = navigationStart;
               resourceBean.startTime = resource.getSt();
               resourceBean.resourceType = resource.getRt();
               resourceBean.name = resource.getName();
               resourceBean.duration = resource.getDr();
               resourceBean.fetchStart = resource.getFs();
               resourceBean.domainLookupStart = resource.getDls();
               resourceBean.domainLookupEnd = resource.getDle();
               resourceBean.connectStart = resource.getCs();
               resourceBean.connectEnd = resource.getCe();
               resourceBean.secureConnectionStart = resource.getScs();
               resourceBean.requestStart = resource.getReqs();
               resourceBean.responseStart = resource.getRsps();
               resourceBean.responseEnd = resource.getRspe();
               resourceBean.transferSize = resource.getTs();
               resourceBean.encodedBodySize = resource.getEns();
               resourceBean.decodedBodySize = resource.getDes();
               elementsBuilder.append(resource.getName());
               elementsBuilder.append("@");
               elementsBuilder.append(resource.getRt());
               elementsBuilder.append("@");
               elementsBuilder.append(resource.getDr());
               elementsBuilder.append("@");
               elementsBuilder.append(resource.getFs());
               elementsBuilder.append("@");
               elementsBuilder.append(resource.getRspe());
               elementsBuilder.append(StringUtil.ITEM_SEPARATOR);
               this.resourceQueue.add(resourceBean);
            }

            // The string is replaced, not appended, so only the latest payload's resources reach
            // the next performance result. An exception mid-loop leaves earlier beans queued but
            // elementsInfo unchanged.
            this.elementsInfo = elementsBuilder.toString();
            return;
         } catch (Exception e) {
            e.printStackTrace();
            this.log.error("add webview resource exception:", e);
            return;
         }
      }

   }

   /**
    * Each error is a positional string list that needs at least ten entries, of which index 6 is
    * never read. A short list or an unparsable number skips only that error.
    */
   private void addJsErrors(List<List<String>> errors) {
      if(errors != null && !errors.isEmpty()) {
         for(List<String> error : errors) {
            try {
               WebViewErrorBean errorBean = new WebViewErrorBean();
               errorBean.pvid = " ";
               errorBean.url = " ";
               errorBean.msg = error.get(0);
               errorBean.line = Integer.parseInt(error.get(1));
               errorBean.col = Integer.parseInt(error.get(2));
               errorBean.file = error.get(3);
               errorBean.num = Integer.parseInt(error.get(4));
               errorBean.stack = error.get(5);
               errorBean.flag = Integer.parseInt(error.get(7));
               errorBean.name = error.get(8);
               errorBean.time = Long.parseLong(error.get(9));
               this.errorQueue.add(errorBean);
            } catch (Exception ignored) {
            }
         }

      }
   }

   // copies the queue, or empties it into the list when drain is set
   private static <T> List<T> drainQueue(Queue<T> queue, boolean drain) {
      List<T> result = new ArrayList<T>();
      if(drain) {
         while(!queue.isEmpty()) {
            result.add(queue.poll());
         }
      } else {
         result.addAll(queue);
      }

      return result;
   }

   /**
    * Clearing is the only way to remove entries from the resource, info and XHR queues, because
    * their getters return copies and leave the queues intact.
    */
   public final void clearResources() {
      synchronized(this.resourceQueue) {
         this.resourceQueue.clear();
      }
   }

   public final void clearInfos() {
      synchronized(this.infoQueue) {
         this.infoQueue.clear();
      }
   }

   public final void clearXhrData() {
      synchronized(this.xhrQueue) {
         this.xhrQueue.clear();
      }
   }

   /**
    * Empties the queue, so each handleWebViewError entry is returned once.
    */
   private List<WebViewErrorBean> drainJsErrors() {
      synchronized(this.jsErrorQueue) {
         return drainQueue(this.jsErrorQueue, true);
      }
   }

   /**
    * Returns a copy made under the queue's lock; the entries stay queued until clearResources or
    * stop.
    */
   public final List<WebviewResourceBean> getResources() {
      return this.collectResources(true, false);
   }

   /**
    * Empties the filter queue, so the filters it returns stop affecting matchesUrlFilter.
    */
   public final List<UrlFilter> drainUrlFilters() {
      synchronized(this.urlFilterQueue) {
         return drainQueue(this.urlFilterQueue, true);
      }
   }

   /**
    * The second parameter is never read. With synchronize false the copy is taken without the
    * queue lock, as parseReceivedData does.
    */
   private List<WebviewResourceBean> collectResources(boolean synchronize, boolean unused) {
      if(synchronize) {
         synchronized(this.resourceQueue) {
            return drainQueue(this.resourceQueue, false);
         }
      } else {
         return drainQueue(this.resourceQueue, false);
      }
   }

   /**
    * Returns a copy under the lock; entries remain until clearInfos or stop.
    */
   public final List<WebViewInfoBean> getInfos() {
      synchronized(this.infoQueue) {
         return drainQueue(this.infoQueue, false);
      }
   }

   public final List<XhrDataBean> getXhrData() {
      synchronized(this.xhrQueue) {
         return drainQueue(this.xhrQueue, false);
      }
   }

   public final List<WebViewErrorBean> getJsErrors() {
      return this.drainJsErrors();
   }

   /**
    * Returns the map's live values view rather than a copy, so iterating it sees concurrent
    * changes in a weakly consistent way.
    */
   private Collection<PageDataEntry> getPageDataValues() {
      synchronized(this.pageDataMap) {
         return this.pageDataMap.values();
      }
   }

   // an https url also matches a filter holding the same address over http
   private boolean matchesUrlFilter(String url) {
      if(StringUtil.isEmpty(url)) {
         return false;
      }

      boolean isHttps = url.startsWith("https://");
      for(UrlFilter urlFilter : this.urlFilterQueue) {
         if(urlFilter != null && !StringUtil.isEmpty(urlFilter.url)) {
            if(url.equals(urlFilter.url)) {
               return true;
            }

            if(isHttps && urlFilter.url.startsWith("http://") && url.contains(urlFilter.url.substring(7))) {
               return true;
            }
         }
      }

      return false;
   }

   public final void flushPendingPageData() {
      Collection<PageDataEntry> entries = this.getPageDataValues();
      if(entries != null && !entries.isEmpty()) {
         // Filtered entries are never parsed; they disappear when the map is cleared below.
         for(PageDataEntry entry : entries) {
            if(!this.matchesUrlFilter(entry.url)) {
               this.parseReceivedData(entry.data, entry.webviewName);
            }
         }

         synchronized(this.pageDataMap) {
            this.pageDataMap.clear();
         }

         synchronized(this.navigationStartMap) {
            // Records already stamped by handleXhrData are stamped again here, which picks up a
            // navigationStart that was recorded later for the same page.
            for(XhrDataBean xhrData : this.xhrQueue) {
               Long navigationStart = this.navigationStartMap.get(xhrData.pageUrl);
               if(navigationStart != null) {
                  xhrData.timingNavigationStart = navigationStart;
                  continue;
               }

               // An http page URL with no entry of its own is retried as https, matching pages
               // whose navigationStart was recorded under the secure address.
               if(!StringUtil.isEmpty(xhrData.pageUrl) && xhrData.pageUrl.startsWith("http://")) {
                  String httpsUrl = "https://" + xhrData.pageUrl.substring(7);
                  navigationStart = this.navigationStartMap.get(httpsUrl);
               }

               // When no start is found, the current wall-clock time is used, and the miss is
               // logged in debug mode.
               xhrData.timingNavigationStart = navigationStart == null?System.currentTimeMillis():navigationStart.longValue();
               if(navigationStart == null && AgentConfig.getInstance().debugEnabled.get()) {
                  this.log.warn("no navigationStart for pageUrl:" + xhrData.pageUrl);
               }
            }
         }

         // Iterates over a copy, so removing beans from the live queue is safe. Only beans with no
         // resources and no errors whose URL matches a filter are removed.
         for(WebViewInfoBean infoBean : this.getInfos()) {
            if((infoBean.webviewResources == null || infoBean.webviewResources.isEmpty()) && (infoBean.webViewErrors == null || infoBean.webViewErrors.isEmpty()) && this.matchesUrlFilter(infoBean.url)) {
               this.infoQueue.remove(infoBean);
               if(AgentConfig.getInstance().debugEnabled.get()) {
                  this.log.warn("remove webviewInfo:" + infoBean);
               }
            }
         }

         // Any resource whose name matches a filter is removed, whatever page it belongs to.
         for(WebviewResourceBean resourceBean : this.collectResources(true, false)) {
            if(this.matchesUrlFilter(resourceBean.name)) {
               this.resourceQueue.remove(resourceBean);
               if(AgentConfig.getInstance().debugEnabled.get()) {
                  this.log.warn("remove webviewResource:" + resourceBean);
               }
            }
         }

         if(Build.VERSION.SDK_INT <= 23) {
            List<UrlFilter> removed = new ArrayList<UrlFilter>();

            for(UrlFilter urlFilter : this.urlFilterQueue) {
               if(urlFilter != null && urlFilter.url.startsWith("http://")) {
                  removed.add(urlFilter);
                  if(AgentConfig.getInstance().debugEnabled.get()) {
                     this.log.warn("remove webviewError:" + urlFilter);
                  }
               }
            }

            this.urlFilterQueue.removeAll(removed);
            return;
         }
      }

   }

   /**
    * Removes a deferred payload so that flushPendingPageData never parses it; in debug mode it
    * logs whether an entry existed and what data it held.
    */
   public final void removePageData(String url) {
      if(!StringUtil.isEmpty(url)) {
         synchronized(this.pageDataMap) {
            PageDataEntry entry = this.pageDataMap.remove(url);
            if(AgentConfig.getInstance().debugEnabled.get()) {
               StringBuilder message = (new StringBuilder("remove exception page data success:")).append(entry != null).append("\npage data:");
               String data = entry == null?null:entry.data;
               this.log.debug(message.append(data).toString());
            }
         }
      }

   }
}
