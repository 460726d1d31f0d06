/*
 * Collects monitoring data into UploadDataBean snapshots, trims their traced interaction data,
 * encodes them into a bounded request queue and sends that queue through the config context's
 * transport. createUploadData and createCrashUploadData build snapshots that addNewUploadData and
 * addNewCrashUploadData push onto uploadDataQueue. uploadByType drains that queue, chooses flags
 * by upload type, wraps the data in one or two UploadDataRequestBean objects and hands them to
 * sendRequests. sendRequests merges them into uploadRequestQueue through mergeUploadRequests,
 * saves the queue to a file on exit, checks the network and passes the response to
 * UploadResponseHandler. trimUploadData fits the activity start to its lifecycle methods and cuts
 * method and memory samples to the activity window, parking stray lifecycle methods in
 * pendingMethodInfos for a later snapshot.
 */
package com.welvilio.agent.android.comm.upload;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedCrashLogBean;
import com.welvilio.agent.android.comm.data.DefinedLogBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.MemoryCpuInfoBean;
import com.welvilio.agent.android.comm.data.MethodInfoBean;
import com.welvilio.agent.android.comm.data.ThreadInfoBean;
import com.welvilio.agent.android.comm.data.WebviewCrashBean;
import com.welvilio.agent.android.comm.transfer.SDKRequestBean;
import com.welvilio.agent.android.comm.transfer.SDKResponseBean;
import com.welvilio.agent.android.comm.transfer.UploadDataBean;
import com.welvilio.agent.android.comm.transfer.UploadDataRequestBean;
import com.welvilio.agent.android.net.backup.NetBackupManager;
import com.welvilio.agent.android.util.FileUtil;
import com.welvilio.agent.android.webview.WelvilioJavaScriptBridge;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.cache.DataReporter;
import com.welvilio.config.AgentContext;
import com.welvilio.config.ConfigResponse;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.crash.CrashStore;
import com.welvilio.crash.CrashModule;
import com.welvilio.devicestate.DeviceMonitor;
import com.welvilio.devicestate.NetworkState;
import com.google.gson.Gson;
import com.welvilio.interact.InteractCollector;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An instance ties one AgentImpl to one AgentContext; the snapshot producers and uploadByType
 * share its two queues, queueSizeKb and pendingMethodInfos.
 */
public class UploadExecutor
{
  /**
   * Set only by an exit upload (type 1) and never cleared here, so after it every sendRequests
   * call also writes the request queue to the "exit_upload" file.
   */
  private boolean isExit = false;

  private Logger mLogger = LogManager.getDelegate();
  /**
   * Set true by the constructor; while false, prepareUploadDatas strips custom events and activity
   * results from each bean, and the flag is copied into every request bean.
   */
  private boolean hasActionResult = false;
  /**
   * Snapshots waiting for the next uploadByType; drainUploadDatas and clearUploadDatas empty it
   * while holding a lock on the queue itself.
   */
  private Queue<UploadDataBean> uploadDataQueue = new ConcurrentLinkedQueue();
  /**
   * Encoded requests, oldest first; mergeUploadRequests caps it at ten entries and at the
   * configured cache size, and sendRequests sends the whole queue each time.
   */
  private Queue<UploadPayload> uploadRequestQueue = new ConcurrentLinkedQueue();

  /**
   * Running total, in whole kilobytes, of the payloads in uploadRequestQueue; each payload counts
   * as its byte length divided by 1024, so a 900-byte payload adds 0 and a 1500-byte one adds 1.
   */
  private int queueSizeKb = 0;

  /**
   * Matched against the last "/" segment of a method name in filterMethodInfos and
   * checkViewMismatch.
   */
  private List<String> lifecycleMethodNames = Arrays.asList(new String[] { "onCreate", "onCreateView", "onStart", "onResume" });

  /**
   * Lifecycle methods that filterMethodInfos found outside their activity window or view;
   * trimUploadData later moves matching ones into a trace and removes them from here.
   */
  private List<MethodInfoBean> pendingMethodInfos = new ArrayList();
  /**
   * App key and device id joined by "_", built on the first non-empty encoding and reused for
   * every later payload.
   */
  private String cachedSessionKey = null;
  private AgentImpl agentImpl;
  private AgentContext configExecutor;
  private UploadResponseHandler uploadStatus;

  /**
   * The queues are replaced with fresh empty ones and hasActionResult starts true.
   */
  public UploadExecutor(AgentImpl agentImpl, AgentContext configExecutor) {
    this.agentImpl = agentImpl;
    this.configExecutor = configExecutor;
    this.uploadStatus = new UploadResponseHandler(this);
    this.uploadDataQueue = new ConcurrentLinkedQueue();
    this.hasActionResult = true;
    this.uploadRequestQueue = new ConcurrentLinkedQueue();
  }

  /**
   * Checked in order: the "safeGuard" preference in the "CrashSafeGuard" store allows upload
   * outright, then a received response asking for tracing, and only then both the upload and trace
   * switches of the config context.
   */
  public boolean isUploadAllowed() {
    if (ConfigHelper.getBooleanPref(this.agentImpl.getContext(), "CrashSafeGuard", "safeGuard"))
    {
      return true;
    }
    if ((this.uploadStatus.hasResponse()) && (this.uploadStatus.isNeedTrace()))
    {
      return true;
    }

    return (this.configExecutor.isUploadEnabled()) && (this.configExecutor.isTraceEnabled());
  }

  /**
   * A missing config context counts as allowed; otherwise both the config's trace switch and the
   * last response's need-trace flag must be set.
   */
  public boolean isTraceAllowed()
  {
    if (this.configExecutor == null) {
      this.mLogger.info("Network is not available, mConfigExecutor == null");

      return true;
    }
    if ((this.configExecutor.isTraceEnabled()) && (this.uploadStatus.isNeedTrace())) {
      return true;
    }
    this.mLogger.warn("No need to trace from Config or Upload");

    return false;
  }

  /**
   * Returns -1 when the agent config is not ready, upload is not allowed, a crash upload must wait
   * or sendRequests fails; otherwise the code of the handled response. A refused upload also
   * discards every queued snapshot.
   */
  public int uploadByType(int uploadType)
  {
    if (!AgentConfig.getInstance().isReady()) {
      return -1;
    }

    if (!isUploadAllowed()) {
      this.mLogger.warn("Timer, clear saved datas and return");
      clearUploadDatas();

      return -1;
    }

    if (AgentConfig.getInstance().debugEnabled.get()) {
      this.mLogger.info("****************************************timer uploading****************************************");
    }

    // Draining here means snapshots added from now on wait for the next call.
    List uploadDatas = drainUploadDatas();
    try
    {
      // The page key list is cleared under its own lock; any failure is ignored so the upload goes
      // on.
      synchronized (WelvilioJavaScriptBridge.getInstance().mPageKeyList) {
        WelvilioJavaScriptBridge.getInstance().mPageKeyList.clear();
      }
    }
    catch (Exception e)
    {
      // clearing the page keys is best effort
    }

    boolean hasDatas = false;
    boolean firstFlag = false;
    boolean lastFlag = false;
    boolean forceSingle = false;
    boolean lastQuit = false;
    boolean needCheckNetState = false;

    // Test data mode repeats the last drained bean; with three beans and a repeat count of 2 the
    // list becomes five entries, the last three being the same object.
    if ((DataMakerTest.getInstance().needMakeData()) && (uploadDatas.isEmpty() == false)) {
      int repeatCount = DataMakerTest.getInstance().getRepeatCount();
      this.mLogger.info("uploading make test data size:" + repeatCount);
      UploadDataBean lastData = (UploadDataBean)uploadDatas.get(uploadDatas.size() - 1);
      for (int i = 0; i < repeatCount; i++) {
        uploadDatas.add(lastData);
      }
      DataMakerTest.getInstance().resetRepeatCount();
    }

    List requestList = new ArrayList();

    // Whether real data was drained decides, together with the type, if a single freshly built
    // request is added below.
    hasDatas = uploadDatas.size() > 0;

    // Types with no case leave every flag false, so they send the drained data or, with none, a
    // single request flagged neither first nor last, without a network quality check.
    switch (uploadType)
    {
    // A crash upload waits while the device state is not ready: its data goes back on the queue,
    // and only a request bean is prepared, creating the config context first if it is null.
    case 5:
      AgentConfig.logger.debug("UPLOAD_TYPE_CRASH");
      this.mLogger.info("UPLOAD_TYPE_CRASH");
      if (!this.agentImpl.getDeviceMonitor().isReady()) {
        if (this.configExecutor == null) {
          this.configExecutor = new AgentContext(this.agentImpl);
        }
        this.configExecutor.getTransport().createRequestBean();
        this.uploadDataQueue.addAll(uploadDatas);
        return -1;
      }
      break;
    // Background: the last drained bean's first custom activity result is marked as quit; with no
    // drained data a single request flagged first and last is forced instead.
    case 2:
      AgentConfig.logger.debug("UPLOAD_TYPE_BACKGROUND");
      this.mLogger.info("UPLOAD_TYPE_BACKGROUND");
      lastQuit = true;
      if (!hasDatas) {
        forceSingle = lastQuit = firstFlag = lastFlag = true;
      }
      break;
    // Timer: the send waits for a good network; with no drained data the single request is flagged
    // last.
    case 3:
      AgentConfig.logger.debug("UPLOAD_TYPE_TIMER");
      this.mLogger.info("UPLOAD_TYPE_TIMER");
      needCheckNetState = true;
      if (!hasDatas) {
        lastFlag = needCheckNetState = true;
      }
      break;
    // Immediate: only the network quality check sets it apart from the types with no case.
    case 4:
      AgentConfig.logger.debug("UPLOAD_TYPE_IMDTLY");
      this.mLogger.info("UPLOAD_TYPE_IMDTLY");
      needCheckNetState = true;
      break;
    // Exit: marks the executor as exiting and always adds a single request flagged first and last,
    // even when drained data is sent too.
    case 1:
      AgentConfig.logger.debug("UPLOAD_TYPE_EXIT");
      this.mLogger.info("UPLOAD_TYPE_EXIT");
      this.isExit = true;
      forceSingle = lastFlag = firstFlag = true;
    }

    UploadDataRequestBean requestBean;
    // Drained beans go into one request after prepareUploadDatas trims them in order.
    if (hasDatas) {
      this.mLogger.info("uploadExecute multiUpload");
      requestBean = new UploadDataRequestBean();
      requestBean.mUploadDatas = prepareUploadDatas(uploadDatas, lastQuit);
      requestBean.mHasActionResult = this.hasActionResult;

      requestBean.mTrafficUsage = this.agentImpl.getTrafficUsage();
      requestList.add(requestBean);
    }

    // Example: a timer upload with data builds only the multi request; an exit upload with data
    // builds both, giving a list of two.
    if ((forceSingle) || (!hasDatas)) {
      this.mLogger.info("uploadExecute singleUpload");
      requestBean = createSingleUploadRequest(firstFlag, lastFlag);

      // createSingleUploadRequest returns null when the agent config is not ready; then only the
      // multi request, if any, is sent.
      if (requestBean != null) {
        requestList.add(requestBean);
      }
    }

    // The net backup snapshot is written before sending, so it is saved even when the send is
    // skipped or fails.
    if (AgentConfig.getInstance().netBackupEnabled.get())
    {
      NetBackupManager.getInstance().saveToFile(AgentConfig.getInstance().getNetBackupData());
    }

    return sendRequests(requestList, needCheckNetState);
  }

  /**
   * Polling under the queue's lock keeps a clear from interleaving with drainUploadDatas.
   */
  public void clearUploadDatas() {
    synchronized (this.uploadDataQueue) {
      while (!this.uploadDataQueue.isEmpty())
        this.uploadDataQueue.poll();
    }
  }

  /**
   * Polls every pending encoded request while holding the queue's lock.
   */
  public void clearUploadRequests()
  {
    synchronized (this.uploadRequestQueue) {
      while (!this.uploadRequestQueue.isEmpty())
        this.uploadRequestQueue.poll();
    }
  }

  /**
   * Always merges the new requests first, so they stay queued even when the network checks stop
   * the send; returns -1 on no network, poor network, a send exception or a null response.
   */
  private int sendRequests(List<UploadDataRequestBean> requestList, boolean needCheckNetState)
  {
    if (this.agentImpl == null) {
      AgentConfig.logger.info("UploadExecutor send mAgentImpl == null");
    }

    this.mLogger.info("dataNeedToSendList send uploadRequestBeanList size=" + requestList.size());

    mergeUploadRequests(requestList);
    String json;
    // On exit the whole queue is serialized to JSON and written with a trailing newline to
    // "exit_upload" before any network check, so it is kept even if the send fails; a
    // serialization or write failure is only logged.
    try {
      if (this.isExit) {
        Queue requestQueue = this.uploadRequestQueue;
        json = new Gson().toJson(requestQueue);
        if (AgentConfig.getInstance().debugEnabled.get()) {
          this.mLogger.warn("The need to save info: " + json);
        }
        FileUtil.writeFile(this.agentImpl.getContext(), "exit_upload", json + "\n");
      }
    }
    catch (Exception e) {
      this.mLogger.warn("exit upload save Exception: " + e);
    }

    int result = -1;

    if (!DeviceMonitor.isNetworkAvailable())
    {
      this.mLogger.info("No network access or not available, upload next time");

      return result;
    }
    // Poor network schedules message 8 on the agent handler in 600000 ms, ten minutes, and skips
    // the send; a good network removes any such pending message.
    if (needCheckNetState) {
      this.mLogger.info("uploadexcutor needCheckNetState");
      if (!NetworkState.isNetworkGood()) {
        this.mLogger.warn("Network poor, start checking network timely");

        if (this.agentImpl.getHandler() != null) {
          this.agentImpl.getHandler().sendEmptyMessageDelayed(8, 600000L);
        }
        return result;
      }
      if (this.agentImpl.getHandler() != null) {
        this.agentImpl.getHandler().removeMessages(8);
      }
    }
    SDKResponseBean response;
    try
    {
      // The whole queue goes out, including requests left from earlier sends that did not
      // complete.
      response = this.configExecutor.getTransport().send(this.uploadRequestQueue);
    } catch (Exception e) {
      this.mLogger.error("Exception , return", e);
      AgentConfig.logger.error("Upload exception , return", e);

      return result;
    }

    if (response == null) {
      this.mLogger.severe("receive dataReponse null!!!!!!!!!!!");

      return result;
    }

    // Any non-null response clears the saved custom crashes and the crash store before the
    // response is handled.
    DataReporter.clearSavedCrashes();
    CrashStore.getInstance().clearAllCrashes();
    this.uploadStatus.handleResponse(response.mUploadDataResponse);

    // The exit file is deleted only for response codes 19 and 80; any other code keeps it.
    if ((this.isExit) && (
      (this.uploadStatus.getResponseCode() == 19) || (this.uploadStatus.getResponseCode() == 80)))
    {
      FileUtil.deleteFile(this.agentImpl.getContext(), "exit_upload");

      this.mLogger.warn("exit upload success! delete the save info!");
    }

    result = this.uploadStatus.getResponseCode();

    return result;
  }

  /**
   * Creates the handler lazily if the field is null.
   */
  public UploadResponseHandler getUploadStatus() {
    if (this.uploadStatus == null) {
      this.uploadStatus = new UploadResponseHandler(this);
    }
    return this.uploadStatus;
  }

  /**
   * Items are encoded one at a time through one shared SDKRequestBean, each encoding finishing
   * before the next item replaces its request. Null or empty items are skipped, and nothing is
   * queued when the transport returns no request bean.
   */
  private Queue<UploadPayload> mergeUploadRequests(List<UploadDataRequestBean> uploadRequestList)
  {
    if ((uploadRequestList != null) && (uploadRequestList.size() > 0)) {
      this.mLogger.info("UploadExecutor mergeUploadRequestInfoQueue yes");

      SDKRequestBean sdkRequestBean = this.configExecutor.getTransport().createRequestBean();

      if (sdkRequestBean != null) {
        Iterator iter = uploadRequestList.iterator();
        UploadDataRequestBean item;
        List uploadDatas;
        String itemKey;
        byte[] reqData;
        String sessionKey;
        int len;
        UploadPayload request;
        while (iter.hasNext()) {
          item = (UploadDataRequestBean)iter.next();
          itemKey = null;
          if ((item == null) || ((uploadDatas = item.mUploadDatas) == null) || (uploadDatas.size() <= 0))
            continue;
          // Key is the config's stat main id, "_", and the monitor time of the item's last bean; a
          // stat main id "id" and a last monitor time 5000 give "id_5000".
          itemKey = this.configExecutor.getConfigResponse().getStatMainId() + "_" + ((UploadDataBean)uploadDatas.get(uploadDatas.size() - 1)).mMonitorTime;

          if (itemKey != null) {
            sdkRequestBean.mUploadDataRequest = item;

            reqData = this.configExecutor.getTransport().encode(sdkRequestBean);
            // A null or empty encoding is logged and the item dropped.
            if ((reqData != null) && (reqData.length != 0)) {
              if (this.cachedSessionKey == null)
                this.cachedSessionKey = (this.agentImpl.getSettings().getAppKey() + "_" + this.agentImpl.getDeviceMonitor().getDeviceId());
              sessionKey = this.cachedSessionKey;

              request = new UploadPayload(sessionKey, itemKey, reqData);
              len = reqData.length / 1024;

              // The new size is counted before eviction, so old requests are polled to make room
              // for the incoming one.
              this.queueSizeKb += len;

              // drop the oldest requests while the cache is over its size limit or holds 10 requests
              while ((this.agentImpl.getSettings().getMaxCacheSizeKb() < this.queueSizeKb) && (!this.uploadRequestQueue.isEmpty()) || (this.uploadRequestQueue.size() >= 10))
              {
                // Example: with a 100 KB limit, 90 KB queued over three entries and a new 30 KB
                // payload, the total is 120 KB, so the oldest entry, say 40 KB, is polled, leaving
                // 80 KB; the ten-entry rule alone would poll until nine remain.
                UploadPayload oldRequest = this.uploadRequestQueue.poll();
                if (oldRequest != null) {
                  this.queueSizeKb -= oldRequest.getPayloadLength() / 1024;
                  if (AgentConfig.getInstance().debugEnabled.get())
                    this.mLogger.warn("mergeUploadRequestInfoQueue remove uploadRequest:" + oldRequest.getPayloadLength() / 1024 + "KB");
                }
              }
              // After the offer the queue holds at most ten requests.
              this.uploadRequestQueue.offer(request);
              if (AgentConfig.getInstance().debugEnabled.get()) {
                this.mLogger.info("mergeUploadRequestInfoQueue add uploadRequest, mUDReqQueue.size() = " + this.uploadRequestQueue.size() + ", mUDReqQueueSize = " + this.queueSizeKb + "KB");
              }
            } else {
              this.mLogger.info("uploadExecute sdkReqBeanBytes is null");
            }
          }

        }

      }

    }

    return this.uploadRequestQueue;
  }

  /**
   * Works on the same bean objects, trimming each in place; with three beans and lastQuitFlag true
   * only the first custom activity result of bean three is marked as quit.
   */
  private List<UploadDataBean> prepareUploadDatas(List<UploadDataBean> uploadDataList, boolean lastQuitFlag)
  {
    int size = uploadDataList.size();

    this.mLogger.info("datas size = " + size);

    List resultList = new ArrayList();
    for (int i = 0; i < size; i++) {
      UploadDataBean uploadData = uploadDataList.get(i);

      trimUploadData(uploadData);

      if ((lastQuitFlag) && (i == size - 1)) {
        if ((uploadData.mCustomActivityResult != null) && (uploadData.mCustomActivityResult.size() > 0))
          uploadData.mCustomActivityResult.get(0).mIsQuit = true;
      }
      // When action results are off, events and activity results are removed after trimming.
      if (!this.hasActionResult) {
        this.mLogger.warn("clear sessions and actionActivityResult " + uploadData.mStatmainId);
        uploadData.mCustomEventResult = null;
        uploadData.mCustomActivityResult = null;
      }

      resultList.add(uploadData);
    }

    return resultList;
  }

  /**
   * Builds a fresh snapshot directly rather than from the queue, trims it and wraps it alone; null
   * when the agent config is not ready.
   */
  public UploadDataRequestBean createSingleUploadRequest(boolean firstFlag, boolean lastFlag) {
    if (!AgentConfig.getInstance().isReady()) {
      return null;
    }

    UploadDataBean uploadDataBean = createUploadData(firstFlag, lastFlag);

    UploadDataRequestBean requestBean = new UploadDataRequestBean();

    if (AgentConfig.getInstance().debugEnabled.get()) {
      this.mLogger.info("*****************************************uploading single data*****************************************");
    }

    trimUploadData(uploadDataBean);
    requestBean.mUploadDatas = new ArrayList();
    requestBean.mUploadDatas.add(uploadDataBean);
    requestBean.mHasActionResult = this.hasActionResult;
    requestBean.mTrafficUsage = this.agentImpl.getTrafficUsage();
    return requestBean;
  }

  /**
   * Runs in three stages: decide whether the traced interaction is kept and fit it to the activity
   * window, log view mismatches, then stamp the config's stat main id and monitor time. It mutates
   * the bean and may move entries from pendingMethodInfos into it.
   */
  private void trimUploadData(UploadDataBean uploadData) {
    List methodList;
    MethodInfoBean mb;
    Object tiList;

    long bhStartTime = 0L; long bhEndTime = 0L;

    ActivityResultBean actBean = uploadData.mActivityResult;
    String viewZeName = "";
    if (actBean != null) {
      bhStartTime = actBean.mStartTimeUs;
      bhEndTime = actBean.mEndTimeUs;
      viewZeName = actBean.mActivityName;
      if (AgentConfig.getInstance().isIgnoreLaunch()) {
        uploadData.mActivityResult.mLaunchTimeUs = 0L;
      }
    }

    InteractResultBean tracedViewDataBean = uploadData.mInstractResult;

    // The label lets the no-match case leave the block with the trace untouched; a missing or
    // empty thread, method or memory list drops the trace at once.
    trace:
    if ((tracedViewDataBean != null) && (tracedViewDataBean.mThreadInfo != null) && (tracedViewDataBean.mThreadInfo.size() != 0) && (tracedViewDataBean.mMethodInfo != null) && (tracedViewDataBean.mMethodInfo.size() != 0) && (tracedViewDataBean.mMemoryCpuInfo != null) && (tracedViewDataBean.mMemoryCpuInfo.size() != 0))
    {
      long viewStartTime = 0L;
      long viewResumeTime = 0L;
      long cycleStartTime = 0L;
      boolean deviation = false;
      // Keeps only the last dotted segment, so "com.example.MainActivity" becomes "MainActivity"
      // to match method names such as "MainActivity/onCreate".
      if (viewZeName.contains("."))
      {
        String[] nodes = viewZeName.split("\\.");
        if (nodes.length > 0) {
          viewZeName = nodes[(nodes.length - 1)];
        }
      }

      viewStartTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onCreate");
      viewResumeTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onStart");
      cycleStartTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onResume");

      ActivityResultBean activityResult = uploadData.mActivityResult;

      // All three lifecycle times being 0 means the trace lacks this activity's lifecycle methods,
      // so deferred ones whose view prefix ends the activity name and whose start lies within
      // 200000 of the activity start are moved in, and the times are looked up again.
      if ((viewStartTime == 0L) && (viewResumeTime == 0L) && (cycleStartTime == 0L)) {
        if (activityResult != null) {
          deviation = false;
          if (activityResult.mActivityName != null) {
            tiList = new ArrayList();
            Iterator iterator = this.pendingMethodInfos.iterator();
            while (iterator.hasNext()) {
              mb = (MethodInfoBean)iterator.next();

              if (mb.mName.contains("/")) {
                String cycleName = mb.mName.split("/")[0];

                long dest = mb.mStartTimeUs - activityResult.mStartTimeUs;

                if ((activityResult.mActivityName.endsWith(cycleName)) && (Math.abs(dest) < 200000L))
                  ((List)tiList).add(mb);
              }
            }
            if (((List)tiList).size() > 0) {
              methodList = tracedViewDataBean.mMethodInfo;
              methodList.addAll((Collection)tiList);
              methodList.toArray(new MethodInfoBean[methodList.size()]);

              this.pendingMethodInfos.removeAll((Collection)tiList);
              deviation = true;
            }
          }
          if (!deviation) {
            // no matching lifecycle methods: leave the interact result as it is
            break trace;
          }
          viewStartTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onCreate");
          viewResumeTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onStart");
          cycleStartTime = findMethodStartTime(tracedViewDataBean, viewZeName, "/onResume");
        }
      }
      // The earliest positive lifecycle time before the activity start wins, onCreate over
      // onStart; start 1000, onStart 900 and onCreate 800 give 800, while onStart 0 and onCreate
      // 1200 give 1000.
      long startTimeUs = (viewResumeTime > 0L) && (viewResumeTime < bhStartTime) ? viewResumeTime : bhStartTime;
      long startTime = (viewStartTime > 0L) && (viewStartTime < startTimeUs) ? viewStartTime : startTimeUs;

      if (activityResult != null) {
        // The start only moves when it stays before the end; the window used below is re-read from
        // the result.
        if (startTime < bhEndTime) activityResult.mStartTimeUs = startTime;

        bhStartTime = activityResult.mStartTimeUs;
        bhEndTime = activityResult.mEndTimeUs;
      }

      // A window no longer than the interact threshold drops the trace; end minus start exactly
      // equal to the threshold is dropped too.
      if (bhEndTime - bhStartTime <= AgentConfig.getInstance().getInteractThresholdUs()) {
        uploadData.mInstractResult = null;
      } else {
        filterMemoryCpuInfos(tracedViewDataBean, bhStartTime);
        filterMethodInfos(tracedViewDataBean, activityResult);

        if ((tracedViewDataBean.mMethodInfo == null) || (tracedViewDataBean.mMethodInfo.size() == 0) || (tracedViewDataBean.mMemoryCpuInfo == null) || (tracedViewDataBean.mMemoryCpuInfo.size() == 0))
        {
          uploadData.mInstractResult = null;
        } else {
          int memoryCpuInfoSize = tracedViewDataBean.mMemoryCpuInfo.size();
          int methodInfosSize = tracedViewDataBean.mMethodInfo.size();

          // If the last memory sample starts before the last method ends, it is moved to that end;
          // a sample at 4000 and a method ending at 4500 move the sample to 4500.
          long lastSampleStart = tracedViewDataBean.mMemoryCpuInfo.get(memoryCpuInfoSize - 1).mStartTimeUs;

          long lastMethodEnd = tracedViewDataBean.mMethodInfo.get(methodInfosSize - 1).mEndTimeUs;

          if (lastSampleStart < lastMethodEnd) {
            tracedViewDataBean.mMemoryCpuInfo.get(memoryCpuInfoSize - 1).mStartTimeUs = lastMethodEnd;
          }

          long memoryMax = tracedViewDataBean.mMemoryCpuInfo.get(0).mStartTimeUs;

          for (MemoryCpuInfoBean b : tracedViewDataBean.mMemoryCpuInfo) {
            if (b.mStartTimeUs > memoryMax) {
              memoryMax = b.mStartTimeUs;
            }

          }

          // Only methods longer than the threshold that ran on a thread listed in the trace's
          // thread info survive; none surviving drops the trace, and the list is replaced only
          // when it shrank.
          List<Long> threadIdList = new ArrayList();
          for (ThreadInfoBean tb : tracedViewDataBean.mThreadInfo) {
            threadIdList.add(Long.valueOf(tb.mId));
          }

          HashMap<Integer, MethodInfoBean> methodInfoMap = new HashMap();
          for (int i = 0; i < methodInfosSize; i++) {
            MethodInfoBean mi = tracedViewDataBean.mMethodInfo.get(i);
            if (mi.mEndTimeUs - mi.mStartTimeUs > AgentConfig.getInstance().getInteractThresholdUs()) {
              methodInfoMap.put(i, mi);
            }

          }

          if (methodInfoMap.size() <= 0) {
            uploadData.mInstractResult = null;
          } else {
            List oldMethodInfoList = tracedViewDataBean.mMethodInfo;

            List newMethodInfoList = new ArrayList();
            for (int mid : methodInfoMap.keySet()) {
              MethodInfoBean meb = methodInfoMap.get(mid);
              if (threadIdList.contains(meb.mThreadId)) {
                newMethodInfoList.add(meb);
              }

            }

            if (newMethodInfoList.size() > 0) {
              if (newMethodInfoList.size() < oldMethodInfoList.size())
                tracedViewDataBean.mMethodInfo = newMethodInfoList;
            }
            else uploadData.mInstractResult = null;
          }

        }

      }

    }
    else {
      uploadData.mInstractResult = null;
    }

    // Runs for every bean, whether its trace was kept or not.
    checkViewMismatch(uploadData);

    ConfigResponse configResponse = this.configExecutor.getConfigResponse();

    // Overwrites the empty stat main id set when the snapshot was built.
    uploadData.mStatmainId = configResponse.getStatMainId();

    long configMonitorTime = configResponse.getMonitorTime();
    // When the digit counts differ the config monitor time is added and recorded; 5000 and
    // 123456789 (4 and 9 digits) give 123461789, while equal digit counts leave the time as it is.
    if (String.valueOf(uploadData.mMonitorTime).length() != String.valueOf(configMonitorTime).length()) {
      uploadData.mMonitorTime += configMonitorTime;
      uploadData.mConfigMonitorTime = configMonitorTime;
    }
  }

  /**
   * Keeps samples starting at or after startTime; the list is swapped only when something was
   * removed, so an unfiltered list stays the same object.
   */
  private static void filterMemoryCpuInfos(InteractResultBean tracedViewDataBean, long startTime)
  {
    if ((tracedViewDataBean == null) || (tracedViewDataBean.mMemoryCpuInfo == null)) {
      return;
    }
    List<MemoryCpuInfoBean> memCpuInfoList = tracedViewDataBean.mMemoryCpuInfo;

    List newInfoList = new ArrayList();
    for (MemoryCpuInfoBean mem : memCpuInfoList) {
      if (mem.mStartTimeUs >= startTime) {
        newInfoList.add(mem);
      }
    }
    if (newInfoList.size() < memCpuInfoList.size())
      tracedViewDataBean.mMemoryCpuInfo = newInfoList;
  }

  /**
   * Keeps methods that overlap the activity window and belong to its view, clamped to the window;
   * lifecycle methods of other views or outside the window go to pendingMethodInfos for a later
   * trace, and methods with a null name are dropped.
   */
  private void filterMethodInfos(InteractResultBean tracedViewDataBean, ActivityResultBean activityResultBean)
  {
    if ((tracedViewDataBean == null) || (activityResultBean == null) || (tracedViewDataBean.mMethodInfo == null)) {
      return;
    }
    List<MethodInfoBean> methodInfoList = tracedViewDataBean.mMethodInfo;

    List finalMethodInfoList = new ArrayList();
    long startTimeUs = activityResultBean.mStartTimeUs;
    long endTimeUs = activityResultBean.mEndTimeUs;
    String activityName = activityResultBean.mActivityName;

    for (MethodInfoBean m : methodInfoList) {
      String methodName = m.mName;
      if (methodName != null)
      {
        String[] method = methodName.split("/");
        String lastOne = method[(method.length - 1)];
        String viewName = method[0];

        // Overlap test: a method ending exactly at the window start or starting exactly at its end
        // still counts.
        boolean fallIn = (m.mEndTimeUs >= startTimeUs) && (m.mStartTimeUs <= endTimeUs);

        if ((fallIn) && (activityName.endsWith(viewName))) {
          // Example: window 1000 to 5000 and method 500 to 6000 become 1000 to 5000, a duration of
          // 4000.
          if (m.mStartTimeUs < startTimeUs) {
            m.mStartTimeUs = startTimeUs;
            if (m.mEndTimeUs > endTimeUs) {
              m.mEndTimeUs = endTimeUs;
            }
          }
          if (m.mEndTimeUs > endTimeUs) {
            m.mEndTimeUs = endTimeUs;
            if (m.mStartTimeUs < startTimeUs) {
              m.mStartTimeUs = startTimeUs;
            }
          }
          long time = m.mEndTimeUs - m.mStartTimeUs;

          // The timeout is turned from milliseconds into the microsecond scale by multiplying by
          // 1000; longer methods are dropped, not deferred.
          if (time <= InteractCollector.getTimeoutMs() * 1000L)
          {
            finalMethodInfoList.add(m);
          }
        }
        else if (this.lifecycleMethodNames.contains(lastOne)) {
          this.pendingMethodInfos.add(m);
        }
      }
    }

    if (finalMethodInfoList.size() < methodInfoList.size())
      tracedViewDataBean.mMethodInfo = finalMethodInfoList;
  }

  /**
   * Returns the start of the first method whose name begins with the activity name and "/" and
   * contains the suffix, or 0 when none; a method starting at 0 looks the same as no match.
   */
  private static long findMethodStartTime(InteractResultBean tracedViewDataBean, String activityName, String methodName) {
    for (MethodInfoBean m : tracedViewDataBean.mMethodInfo) {
      String mName = m.mName;
      if ((mName.contains(methodName)) && (mName.startsWith(activityName + "/"))) {
        return m.mStartTimeUs;
      }
    }
    return 0L;
  }

  /**
   * Only reports: in debug mode it logs the bean when no method is a lifecycle method or when any
   * lifecycle method's view differs from the activity's short name; the bean itself is not
   * changed.
   */
  private void checkViewMismatch(UploadDataBean uploadDataBean) {
    if ((uploadDataBean == null) || (uploadDataBean.mActivityResult == null)) return;

    String mActivityName = uploadDataBean.mActivityResult.mActivityName;
    String[] clz = mActivityName.split("\\.");

    mActivityName = clz[(clz.length - 1)];

    InteractResultBean tracedViewDataBean = uploadDataBean.mInstractResult;

    if (tracedViewDataBean == null) {
      return;
    }
    List<MethodInfoBean> methodList = tracedViewDataBean.mMethodInfo;
    if ((methodList == null) || (methodList.size() <= 0)) {
      return;
    }
    if ((methodList != null) && (methodList.size() > 0)) {
      List methodView = new ArrayList();
      for (MethodInfoBean m : methodList) {
        String novNames = m.mName;

        String[] nov = novNames.split("/");

        String nty = nov[(nov.length - 1)];

        if (this.lifecycleMethodNames.contains(nty)) {
          methodView.add(nov[0]);
        }

      }
      if (methodView.size() == 0) {
        if (AgentConfig.getInstance().debugEnabled.get()) {
          this.mLogger.severe("-------------------------ERROR-----methodView.size() == 0-----ERROR----------------------------");
          this.mLogger.severe(uploadDataBean.toString());
          this.mLogger.severe("------------------------------------------------------------------------------");
        }
        return;
      }

      // different as soon as one lifecycle method belongs to another view
      boolean isDifferent = false;
      Iterator iterator = methodView.iterator();
      while (iterator.hasNext()) {
        String mv = (String)iterator.next();
        if (!mv.equals(mActivityName)) {
          isDifferent = true;
          break;
        }

      }

      if (isDifferent) {
        if (AgentConfig.getInstance().debugEnabled.get()) {
          this.mLogger.severe("-------------------------ERROR-----differentView-----ERROR----------------------------");
          this.mLogger.severe(uploadDataBean.toString());
          this.mLogger.severe("------------------------------------------------------------------------------");
        }
        return;
      }
    }
  }

  /**
   * Builds the snapshot with first false and last true and appends it; a failure is logged and
   * nothing is queued.
   */
  public void addNewUploadData(boolean firstFlag, boolean lastFlag) {
    try {
      this.mLogger.info("uploadExecuter addNewUploadData");

      UploadDataBean uploadDataBean = createUploadData(false, true);

      this.uploadDataQueue.add(uploadDataBean);
      this.mLogger.info("uploadExecuter mUploadDatasQueue size = " + this.uploadDataQueue.size());
    }
    catch (Exception e) {
      this.mLogger.error("have set uploadDataBean != null, but still throw error!!!", e);
    }
  }

  /**
   * Synchronized with createCrashUploadData, so the two never run at once on the same executor.
   * Any exception is logged and the partly filled bean is still returned.
   */
  private synchronized UploadDataBean createUploadData(boolean firstFlag, boolean lastFlag)
  {
    if (AgentConfig.getInstance().debugEnabled.get()) {
      this.mLogger.info("****************************************************************************");
      this.mLogger.info("************************** print UploadData infos **************************");
      this.mLogger.info("****************************************************************************");
    }
    UploadDataBean uploadDataBean = new UploadDataBean();
    try {
      uploadDataBean.mStatmainId = "";
      long rltSysTime = SystemClock.uptimeMillis() - this.agentImpl.getSettings().getUptimeBase();

      // If AgentConfig.getUptimeMs is more than 10000 ahead of the relative uptime, the gap less
      // 1000 is added; relative 30000 and agent uptime 50000 give a gap of 20000 and a monitor
      // time of 49000, while a gap of 8000 or a negative gap gives 30000.
      long deviationTime = AgentConfig.getUptimeMs() - rltSysTime;
      if (deviationTime > 10000L) {
        deviationTime -= 1000L;
      } else {
        deviationTime = 0L;
      }
      uploadDataBean.mMonitorTime = (rltSysTime + deviationTime);

      if (AgentConfig.getInstance().debugEnabled.get()) {
        this.mLogger.info("statmainid { " + uploadDataBean.mStatmainId + " }");
        this.mLogger.info("monitorTime { " + uploadDataBean.mMonitorTime + " }");
      }

      CrashModule crashModule = this.agentImpl.getCrashModule();

      CrashLogBean crashLogBean = null;

      // The last crash log is taken and then cleared from the store, so the next snapshot does not
      // repeat it.
      crashLogBean = CrashStore.getInstance().getLastCrashLog();

      if (crashLogBean != null) {
        crashModule.log.info("CrashCollecter getCrashInfo has crash data");

        CrashStore.getInstance().clearLastCrashLog();

        if (AgentConfig.getInstance().debugEnabled.get())
        {
          crashModule.log.info(crashLogBean.toString());
        }

      }
      else
      {
        crashModule.log.info("CrashCollecter getCrashInfo no crash data");
      }

      if (crashLogBean != null) {
        uploadDataBean.mCrashLog = crashLogBean;
      }
      // Saved custom crashes are read, not drained; sendRequests clears them after a response.
      List<DefinedCrashLogBean> customCrashList = this.agentImpl.getDataReporter().getSavedCrashes();

      if (customCrashList.size() > 0) {
        uploadDataBean.mCustomCrashLogs = customCrashList;
      }
      {
        List<DefinedLogBean> dockerCustomLogList = DataReporter.drainDefinedLogs();
        if(!dockerCustomLogList.isEmpty()){
            uploadDataBean.mCustomLogs = dockerCustomLogList;
        }
      }
      uploadDataBean.mActivityResult = this.agentImpl.getActivityTracer().getActivityResult(firstFlag);

      if (this.agentImpl.getSettings().isReportInteract()) {
        uploadDataBean.mInstractResult = this.agentImpl.getInteractCollector().collectResult(uploadDataBean.mActivityResult);
      }

      // Sessions and activity lifecycles are drained only when both the setting and the config's
      // need-trace flag are on; otherwise they stay with the reporter.
      if ((this.agentImpl.getSettings().isReportSession()) && (this.configExecutor.getConfigResponse().isNeedTrace())) {
        List evnetList = this.agentImpl.getDataReporter().drainSessions();
        this.mLogger.info("onEvent session : " + evnetList);
        uploadDataBean.mCustomEventResult = evnetList;

        List lifecycleList = this.agentImpl.getDataReporter().drainActivities(firstFlag);
        uploadDataBean.mCustomActivityResult = lifecycleList;
      }

      // When isLoadSo is false, net results are an empty list rather than null.
      uploadDataBean.mNetResult = (AgentConfig.getInstance().isLoadSo() ? this.agentImpl.getNetCollector().getNetResults() : new ArrayList());

      List<WebviewCrashBean> webViewCrash = this.agentImpl.getWebviewCollector().getCrashBeans();
      if ((webViewCrash != null) && (!webViewCrash.isEmpty())) {
        uploadDataBean.mWebviewCrashs = webViewCrash;
      }

       // Webview results are drained and infos and XHR data cleared, so each snapshot carries only
       // what arrived since the previous one.
       uploadDataBean.mWebviewResult = this.agentImpl.getWebviewCollector().drainResultBeans();
      uploadDataBean.mWebViewInfos = this.agentImpl.getWebviewCollector().getInfos();
      this.agentImpl.getWebviewCollector().clearInfos();
      uploadDataBean.mWebViewErrors = this.agentImpl.getWebviewCollector().getJsErrors();
      uploadDataBean.mDefinedInfoBeans = DataReporter.drainDefinedInfos();
      this.agentImpl.getWebviewCollector().clearXhrData();
    } catch (Exception e) {
      e.printStackTrace();
      this.mLogger.error("UploadExecutor createUploadData exception:", e);
    }

    return uploadDataBean;
  }

  /**
   * Catches Throwable, so even errors while building the crash snapshot are only logged.
   */
  public void addNewCrashUploadData() {
    try {
      this.mLogger.info("uploadExecuter addNewCrashUploadData");

      UploadDataBean uploadDataBean = createCrashUploadData();

      if (uploadDataBean != null) {
        this.uploadDataQueue.add(uploadDataBean);
      }
    } catch (Throwable e) {
      this.mLogger.error("have set uploadDataBean != null, but still throw error!!!", e);
    }
  }

  /**
   * Returns null when the store has no crash log; unlike createUploadData it leaves the crash log
   * in the store, which sendRequests clears after a response. Monitor time is taken straight from
   * AgentConfig without the gap adjustment.
   */
  private synchronized UploadDataBean createCrashUploadData() { UploadDataBean uploadDataBean;
    CrashLogBean crashLogBean = CrashStore.getInstance().getLastCrashLog();
    uploadDataBean = new UploadDataBean();

    if (AgentConfig.getInstance().debugEnabled.get()) {
      this.mLogger.info("**************************          crash        ***************************");
      this.mLogger.info("****************************************************************************");
      this.mLogger.info("************************** print Crash UploadData infos **************************");
      this.mLogger.info("****************************************************************************");
    }

    if (crashLogBean == null) {
      this.mLogger.severe("Crash builder null!");
      return null;
    }

    uploadDataBean.mCrashLog = crashLogBean;

    uploadDataBean.mStatmainId = "";
    uploadDataBean.mMonitorTime = AgentConfig.getUptimeMs();
    if (AgentConfig.getInstance().debugEnabled.get()) {
      this.mLogger.info("statmainid { " + uploadDataBean.mStatmainId + " }");
      this.mLogger.info("monitorTime { " + uploadDataBean.mMonitorTime + " }");
    }

    uploadDataBean.mActivityResult = this.agentImpl.getActivityTracer().getActivityResult(true);

    uploadDataBean.mNetResult = (AgentConfig.getInstance().isLoadSo() ? this.agentImpl.getNetCollector().getNetResults() : new ArrayList());

    List<DefinedLogBean> dockerCustomLogList = DataReporter.drainDefinedLogs();
    if(!dockerCustomLogList.isEmpty()){
       uploadDataBean.mCustomLogs = dockerCustomLogList;
    }

    List crashList = this.agentImpl.getDataReporter().getSavedCrashes();
    if (crashList.size() > 0) {
      uploadDataBean.mCustomCrashLogs = crashList;
    }

    this.mLogger.info("Get user saved crash records : " + crashList.size());
     return uploadDataBean;
  }

  /**
   * Polls everything queued into a new list while holding the queue's lock, so it does not
   * interleave with clearUploadDatas.
   */
  private List<UploadDataBean> drainUploadDatas() {
    List tempList = new ArrayList();

    synchronized (this.uploadDataQueue) {
      while (!this.uploadDataQueue.isEmpty()) {
        tempList.add(this.uploadDataQueue.poll());
      }
      return tempList;
    }
  }

  /**
   * Reflects only the last handled response, unlike isUploadAllowed.
   */
  public boolean isUploadReady() {
    return this.uploadStatus.isNeedTrace();
  }

  /**
   * Removes pending message 3 from the agent handler; does nothing without an agent or a handler.
   */
  public void cancelPendingCheck() {
    if ((getAgentImpl() != null) && (getAgentImpl().getHandler() != null)) {
      getAgentImpl().getHandler().removeMessages(3);
    }
  }

  public AgentImpl getAgentImpl() {
    return this.agentImpl;
  }

  public boolean hasActionResultEnabled() {
    return this.hasActionResult;
  }
}
