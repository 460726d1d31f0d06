/*
 * Owns the worker thread that tracks open spans and runs the CPU and memory sampling loop. Callers
 * on any thread post numbered messages: 0 opens a span, 1 closes one by key, 2 runs a sampling
 * step, and 3 cancels pending steps. InteractMessageHandler dispatches these to startMetaMethod,
 * endMetaMethod and handleSample on the worker thread, so metaMethods and lastMethod are used
 * there without locks. Closed spans move to completedMethods, which is locked because
 * takeCompletedMethods drains it from other threads. Nothing is sent until start creates the
 * handler, and after stop, canSend refuses every message.
 */
package com.welvilio.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.agent.android.util.NamedHandlerThread;
import com.welvilio.logging.Logger;
import com.welvilio.logging.LogManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;

final class InteractController
{
  private Logger logger = null;
  private final HandlerThread handlerThread;
  private boolean stopped;
  private Handler handler = null;
  /**
   * Open spans, keyed by className_methodName. A second opening under a key that is already open
   * leaves the stored span unchanged.
   */
  private LinkedHashMap<String, MetaMethod> metaMethods = new LinkedHashMap();
  private List<MetaMethod> completedMethods = null;
  /**
   * The most recently opened span; its start time is used to keep kind 0 start times distinct.
   */
  private MetaMethod lastMethod = null;
  private SamplerState sampler = null;

  /**
   * The byte argument only selects this package-visible constructor, which the holder uses.
   */
  InteractController(byte unused) {
    this();
  }

  private InteractController() {
    this.logger = LogManager.getDelegate();
    this.handlerThread = new NamedHandlerThread("InteractWorker");
    this.completedMethods = new ArrayList();
    this.sampler = new SamplerState();
  }

  public final void setSamplerEnabled(boolean enabled) {
    this.sampler.enabled = enabled;
  }

  public final void setPrevTimestamp(long timestamp) {
    this.sampler.prevTimestamp = timestamp;
  }

  public final boolean isSamplerActive() {
    return this.sampler.isRunning();
  }

  /**
   * If the thread is already alive, starting it is skipped. getLooper waits until the looper is
   * ready and returns null if the thread is not alive, and in that case no handler is created.
   */
  public final void start()
  {
    synchronized (this.handlerThread) {
      try {
        if (!this.handlerThread.isAlive()) {
          this.handlerThread.start();
          this.logger.info("Interact started successed!");
        }
      } catch (Throwable e) {
        this.logger.error("InteractHandler startHandlerThread", e);
      }
      if (this.handlerThread.getLooper() != null)
        this.handler = new InteractMessageHandler(this, this.handlerThread.getLooper());
    }
  }

  /**
   * The flag is set before quitting so canSend refuses any message during shutdown. Closed spans
   * are discarded, but spans still open stay in metaMethods.
   */
  public final void stop()
  {
    this.stopped = true;
    synchronized (this.handlerThread) {
      this.handlerThread.quit();
    }
    if (this.completedMethods != null)
      synchronized (this.completedMethods) {
        if (this.completedMethods.size() > 0)
          this.completedMethods.clear();
      }
  }

  /**
   * A timestamp of 0 is replaced with the current uptime when the message is built. Checking and
   * sending under the handlerThread lock keeps start and stop from running in between.
   */
  public final void addMetaMethod(MetaMethod method, long timestamp)
  {
    if ((this.handler == null) || (!this.handlerThread.isAlive())) {
      this.logger.warn("add method exception,handler:" + this.handler + ",mHandlerThread is dead:" + !this.handlerThread.isAlive());
      return;
    }
    synchronized (this.handlerThread)
    {
      try {
        if (this.handlerThread.isAlive()) {
          Message message = this.handler.obtainMessage(0);
          Bundle data = new Bundle();
          data.putLong("mmTimeMs", timestamp == 0L ? SystemClock.uptimeMillis() : timestamp);
          data.putParcelable("metaMethod", method);
          message.setData(data);
          if (canSend()) {
            this.handler.sendMessage(message);
            return;
          }
          logger.severe("The addMeta message was not sent!  " + this.handlerThread.getLooper() + "  handler:" + this.handler.getLooper() + "  flag:" + this.stopped);
          return;
        }
        this.logger.warn("Interect handler thread  is dead when add method");
      }
      catch (Exception e){
        this.logger.severe("The addMetaMethod  has an exception!  " + e);
      }
    }
  }

  private boolean canSend() {
    return (this.handlerThread.isAlive()) && (this.handlerThread.getLooper() != null) && (this.handler != null) && (this.handler.getLooper() != null) && (!this.stopped);
  }

  /**
   * The key must match the className_methodName key built in startMetaMethod, or endMetaMethod
   * ignores the close. Any timestamp of 0 or less becomes the current uptime.
   */
  final void updateMetaMethod(String className, String methodName, long timestamp) {
    if ((this.handler == null) || (!this.handlerThread.isAlive())) {
      this.logger.warn("update method exception,handler:" + this.handler + ",mHandlerThread is dead:" + !this.handlerThread.isAlive());
      return;
    }
    synchronized (this.handlerThread)
    {
      try {
          if (this.handlerThread.isAlive()) {
            Message message = this.handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("mmKey", className + "_" + methodName);
            data.putLong("mmTimeMs", timestamp <= 0L ? SystemClock.uptimeMillis() : timestamp);
            message.setData(data);
            if (canSend()) {
              this.handler.sendMessage(message);
              return;
            }
            logger.severe("The updateMetaMethod message was not sent!  " + this.handlerThread.getLooper() + "  handler:" + this.handler.getLooper() + "  flag:" + this.stopped);
            return;
          }
          this.logger.warn("Interect handler thread  is dead when update method");
      }
      catch (Exception e){
        this.logger.severe("The updateMetaMethod  has an exception!  " + e);
      }
    }
  }

  /**
   * Copies and clears under the lock, so a span closed at the same moment goes into the next
   * batch. It returns null rather than an empty list when nothing is waiting.
   */
  public final List<MetaMethod> takeCompletedMethods() {
    synchronized (this.completedMethods) {
      if (!this.completedMethods.isEmpty()) {
        List<MetaMethod> list = new ArrayList(this.completedMethods.size());
        try {
          for (MetaMethod method : this.completedMethods) {
            list.add(method);
          }

          this.completedMethods.clear();
        }catch (Throwable e) {
          this.completedMethods.clear();
        }
        return list;
      }
    }
    return null;
  }

  /**
   * The state is set to paused before the send, so sendInteractEvent starts dropping new spans at
   * once. Message 3 then removes queued steps on the worker thread. If the handler is not ready,
   * the method returns early and the state is left as it was.
   */
  public final void stopSampler() {
    if ((this.handler == null) || (!this.handlerThread.isAlive())) {
      return;
    }
    synchronized (this.handlerThread)
    {
      this.sampler.pauseSampling();
      try {
      if (canSend()) {
        this.handler.sendEmptyMessage(3);
      } else {
        logger.severe("The stopSampler message was not sent!  " + this.handlerThread.getLooper() + "  handler:" + this.handler.getLooper() + "  flag:" + this.stopped);
      }
        }catch (Exception e){
          this.logger.severe("The stopSampler  has an exception!  " + e);
        }
    }
  }

  /**
   * Marks the sampler as running and posts message 2 for an immediate step, which then continues
   * itself through handleSample.
   */
  public final void startSampler() {
    if ((this.handler == null) || (!this.handlerThread.isAlive())) {
      return;
    }
    synchronized (this.handlerThread)
    {
      this.sampler.resumeSampling();
     try {
      if (canSend()) {
        this.handler.sendEmptyMessage(2);
      } else {
        logger.severe("The startSampler message was not sent!  " + this.handlerThread.getLooper() + "  handler:" + this.handler.getLooper() + "  flag:" + this.stopped);
      }
     }catch (Exception e){
      logger.severe("The startSampler  has an exception!  " + e);
     }
    }
  }

  /**
   * Removing pending step messages first keeps a single loop running. While sampleIfNeeded returns
   * true, the next step runs 100 ms later. When it returns false, the loop ends until startSampler
   * posts a new step.
   */
  protected final void handleSample() {
    if ((this.handler == null) || (!this.handlerThread.isAlive())) {
      return;
    }
    synchronized (this.handlerThread)
    {
      this.handler.removeMessages(2);
      if (this.sampler.sampleIfNeeded())
        try {
        if (canSend()) {
          this.handler.sendEmptyMessageDelayed(2, 100L);
        } else {
          logger.severe("The handleSample message was not sent!  " + this.handlerThread.getLooper() + "  handler:" + this.handler.getLooper() + "  flag:" + this.stopped);
         }
      }catch (Exception e){
        logger.severe("The handleSample  has an exception!  " + e);
      }
    }
  }

  /**
   * Only the first opening under a key is stored. Kind 0 spans add a sample at their start, and
   * other kinds record their start as the last-method timestamp instead. Example: if lastMethod
   * started at 1200 and this timestamp is also 1200, it becomes 1201. Errors are swallowed.
   */
  protected final void startMetaMethod(long timestamp, MetaMethod method) {
    if (method == null)
      return;
    try {
      if (timestamp <= 0L)
        timestamp = SystemClock.uptimeMillis();
      String key = method.getClassName() + "_" + method.getMethodName();

      if (!this.metaMethods.containsKey(key)) {
        this.metaMethods.put(key, method);
        if ((method.getKind() == 0)) {
          // keep start times of consecutive methods distinct
          if (lastMethod != null) {
          long lastTime = this.lastMethod.getStartTime();
          if (timestamp == lastTime)
            timestamp += 1L;
          }

          this.sampler.addSample(timestamp);
        }
        else {
          MetaMethod.setLastMethodTimestamp(timestamp);
        }
      }
      method.setStartTime(timestamp);
      this.lastMethod = method;
    } catch (Throwable e){
      // ignored
    }
  }

  /**
   * Keys that were never opened, or are already closed, are ignored. For spans with a kind other
   * than 0, the end time also becomes the last-method timestamp.
   */
  protected final void endMetaMethod(long timestamp, String methodId) {
    if (methodId == null) {
      return;
    }
    try {
      MetaMethod item = this.metaMethods.get(methodId);

      if (item != null) {
        if (timestamp <= 0L)
          timestamp = SystemClock.uptimeMillis();
        item.setEndTime(timestamp);
        // Under the list lock, since takeCompletedMethods reads it from another thread.
        synchronized (this.completedMethods) {
          this.completedMethods.add(item);
        }
        this.metaMethods.remove(methodId);
        if ((item.getKind() != 0))
          MetaMethod.setLastMethodTimestamp(timestamp);
      }
    }catch (Throwable e) {
      this.logger.severe("updateMetaMethod:" + e.toString());
    }
  }

  public final long getTimeoutMs() {
    return this.sampler.getTimeoutMs();
  }

  public final Queue<SampleRecord> getSampleQueue() {
    return this.sampler.getSampleQueue();
  }

  /**
   * Marks the sampler as running without posting a sampling step.
   */
  public final void resetSampler() {
    this.sampler.markActive();
  }
}
