/*
 * Records timed spans of instrumented calls and packs them, with CPU and memory samples and device
 * state, into an InteractResultBean. Opening calls (recordMethod, the lifecycle *At methods, the
 * URL and URI recorders) build a MetaMethod and hand it to the shared InteractController, which
 * handles it on its own worker thread. Closing calls (recordCall, recordOnCreate,
 * recordOnResumeEnd and the like) send only a className_methodName key and a time, so the
 * controller can close the span it opened under that key. Lifecycle hooks reset sampler state
 * first, and only recordOnResumeEnd turns sampling on. The controller drops every event until
 * start has given it a handler.
 */
package com.welvilio.interact;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTracer;
import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.InteractResultBean;
import com.welvilio.agent.android.comm.data.MemoryCpuInfoBean;
import com.welvilio.agent.android.comm.data.MethodInfoBean;
import com.welvilio.agent.android.comm.data.ThreadInfoBean;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.devicestate.NetworkStateInfo;
import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.lifecycle.ForegroundListener;
import com.welvilio.net.RequestUrlCache;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public final class InteractCollector extends AgentModule implements ForegroundListener {
	public InteractCollector(AgentImpl context) {
		super(context);
	}

	/**
	 * Joins a random UUID and the activity name from ActivityMonitor with an underscore, so two
	 * calls from the same activity still differ.
	 */
	public static String generateId() {
		return UUID.randomUUID().toString() + "_" + ActivityMonitor.getInstance().getCurrentActivityName();
	}

	/**
	 * A startTime of 0 makes the controller stamp the span with the uptime at enqueue time. The
	 * lifecycle hooks pass kind 0, so each of those spans also adds a CPU and memory sample when
	 * it opens.
	 */
	public static void recordMethod(String className, String methodName, int kind, long startTime) {
		InteractCollector.sendInteractEvent(className, methodName, null, kind, startTime);
	}

	/**
	 * Events are dropped when className is null, when config is not ready, or when the sampler is
	 * not in its running state. The thread fields are read here because later processing happens
	 * on another thread.
	 */
	private static void sendInteractEvent(String className, String methodName, String extraUrl, int kind,
			long startTime) {
		if (className == null) {
			return;
		}

		// Read on the caller's thread, before any hand-off, so threadType reflects the
		// instrumented code's thread.
		boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();

		if ((className != null) && (AgentConfig.getInstance().isReady())
				&& (InteractControllerHolder.instance.isSamplerActive())) {
			String threadName = Thread.currentThread().getName();
			// The kernel thread id. fillCollections uses it, with the thread name and type, to
			// tell threads apart.
			int threadId = android.os.Process.myTid();
			// 0 on the main thread, 1 on any other thread
			int threadType = onMainThread ? 0 : 1;
			// Kept non-null so fillCollections can call length() on it; an empty string means the
			// span has no URL.
			String requestUrl = extraUrl != null ? extraUrl : "";

			MetaMethod method = new MetaMethod(className, methodName, threadName, requestUrl, threadId,
					threadType, kind);

			InteractControllerHolder.instance.addMetaMethod(method, startTime);
		}
	}

	/**
	 * elapsed is the uptime since the agent's base, in milliseconds. On the main thread the URL
	 * goes to the NetAddressWorker thread as message 1 and is encoded there. In both cases
	 * recordWithInfo passes time 0, so the span's start is taken when the controller enqueues it,
	 * not at this call.
	 */
	public static void recordUrlMethod(String className, String methodName, URL url) {
		long elapsed = SystemClock.uptimeMillis() - AgentConfig.getInstance().getUptimeBase();
		if (Looper.myLooper() != Looper.getMainLooper()) {
			String encoded = RequestUrlCache.getInstance().encodeUrl(url, elapsed);
			InteractCollector.recordWithInfo(className, methodName, encoded);
		} else {
			// encoding is moved off the main thread
			InteractCollector.postMessage(1, url, className, methodName, elapsed);
		}
	}

	/**
	 * Kind 1 spans do not add a sample when they open. Instead, startMetaMethod and endMetaMethod
	 * store their times as MetaMethod's last-method timestamp, which SamplerState checks for
	 * idleness.
	 */
	public static void recordWithInfo(String className, String methodName, String extraUrl) {
		InteractCollector.sendInteractEvent(className, methodName, extraUrl, 1, 0L);
	}

	/**
	 * NetAddressHandler reads the keys "interact", "method" and "time" back, and it uses msgWhat
	 * to choose between URL (1) and URI (2). If the worker thread has quit, the message is dropped
	 * without notice.
	 */
	private static void postMessage(int msgWhat, Object msgObj, String className, String methodName, long time) {
		Message message = Message.obtain();

		message.what = msgWhat;
		message.obj = msgObj;
		Bundle data = new Bundle();

		data.putString("interact", className);
		data.putString("method", methodName);
		data.putLong("time", time);

		message.setData(data);

		NetAddressHolder.instance.post(message);
	}

	/**
	 * Same flow as recordUrlMethod, but the message code is 2 and the encoding goes through
	 * encodeUri.
	 */
	public static void recordUriMethod(String className, String methodName, URI uri) {
		long elapsed = SystemClock.uptimeMillis() - AgentConfig.getInstance().getUptimeBase();
		if (Looper.myLooper() != Looper.getMainLooper()) {
			String encoded = RequestUrlCache.getInstance().encodeUri(uri, elapsed);
			InteractCollector.recordWithInfo(className, methodName, encoded);
		} else {
			// encoding is moved off the main thread
			InteractCollector.postMessage(2, uri, className, methodName, elapsed);
		}
	}

	/**
	 * Time 0 reaches updateMetaMethod, which treats any value of 0 or less as the current uptime.
	 */
	public static void recordCall(String className, String methodName) {
		InteractCollector.recordSampled(className, methodName, 0L);
	}

	/**
	 * Unlike sendInteractEvent, this does not check the sampler state, so a span can still be
	 * closed while sampling is paused.
	 */
	private static void recordSampled(String className, String methodName, long time) {
		if (className == null) {
			return;
		}
		if (AgentConfig.getInstance().isReady()) {
			InteractControllerHolder.instance.updateMetaMethod(className, methodName, time);
		}
	}

	/**
	 * The reset runs first because it marks the sampler as running, and sendInteractEvent would
	 * otherwise drop this opening event.
	 */
	public static void recordOnCreateAt(String className, long time) {
		InteractCollector.updateSampler(time, false);
		InteractCollector.recordMethod(className, MetaMethod.ON_CREATE, 0, time);
	}

	/**
	 * prevTimestamp is the reference point for SamplerState's timeout check. On the disabled path,
	 * resetSampler marks the state as running without starting the loop. On the enabled path,
	 * startSampler also posts message 2, which starts the 100 ms sampling loop.
	 */
	private static void updateSampler(long time, boolean enabled) {
		InteractControllerHolder.instance.setPrevTimestamp(time);
		InteractControllerHolder.instance.setSamplerEnabled(enabled);

		if (!enabled) {
			InteractControllerHolder.instance.resetSampler();
			return;
		}
		InteractControllerHolder.instance.startSampler();
	}

	/**
	 * The same now value closes the onCreate span and becomes prevTimestamp.
	 */
	public static void recordOnCreate(String className) {
		long now = SystemClock.uptimeMillis();
		InteractCollector.updateSampler(now, false);
		InteractCollector.recordSampled(className, MetaMethod.ON_CREATE, now);
	}

	public static void recordOnCreateViewAt(String className, long time) {
		InteractCollector.updateSampler(time, false);
		InteractCollector.recordMethod(className, MetaMethod.ON_CREATE_VIEW, 0, time);
	}

	public static void recordOnCreateView(String className) {
		long now = SystemClock.uptimeMillis();
		InteractCollector.updateSampler(now, false);
		InteractCollector.recordSampled(className, MetaMethod.ON_CREATE_VIEW, now);
	}

	public static void recordOnStartAt(String className, long time) {
		InteractCollector.updateSampler(time, false);
		InteractCollector.recordMethod(className, MetaMethod.ON_START, 0, time);
	}

	public static void recordOnStart(String className) {
		long now = SystemClock.uptimeMillis();
		InteractCollector.updateSampler(now, false);
		InteractCollector.recordSampled(className, MetaMethod.ON_START, now);
	}

	public static void recordOnResumeAt(String className, long time) {
		InteractCollector.updateSampler(time, false);
		InteractCollector.recordMethod(className, MetaMethod.ON_RESUME, 0, time);
	}

	/**
	 * This is the only hook that enables sampling, so periodic samples start only after resume
	 * ends. The span closes at the supplied time.
	 */
	public static void recordOnResumeEnd(String className, long time) {
		InteractCollector.updateSampler(time, true);
		InteractCollector.recordSampled(className, MetaMethod.ON_RESUME, time);
	}

	/**
	 * Only the controller start is guarded by the lock and the started flag. Registration for
	 * foreground and background callbacks runs on every call.
	 */
	public final boolean start() {
		this.log.info("Interact started... isCollectorStarted == " + this.collectorStarted);

		synchronized (this) {
			if (!this.collectorStarted) {
				InteractControllerHolder.instance.start();
				this.collectorStarted = true;
			}
		}

		ActionRecorder.register(this);

		return true;
	}

	/**
	 * Order matters: sampling is paused while the controller thread can still receive message 3,
	 * and only then does that thread quit. The URL cache is flushed before it is cleared, so
	 * pending entries are written out first.
	 */
	public final boolean stop() {
		this.log.info("Interact stopped...");
		InteractControllerHolder.instance.stopSampler();
		ActionRecorder.unregister(this);
		InteractControllerHolder.instance.stop();
		NetAddressHolder.instance.quit();
		RequestUrlCache.getInstance().flush();
		RequestUrlCache.getInstance().clear();

		this.collectorStarted = false;
		return true;
	}

	public static long getTimeoutMs() {
		return InteractControllerHolder.instance.getTimeoutMs();
	}

	/**
	 * If any step throws, the fields set before the exception keep their values and the later ones
	 * keep their defaults. The temporary lists are cleared whether or not a step fails.
	 */
	public final InteractResultBean collectResult(ActivityResultBean activityResult) {
		InteractResultBean resultBean = new InteractResultBean();
		ArrayList methodInfoList = new ArrayList();
		ArrayList threadInfoList = new ArrayList();
		try {
			fillCollections(methodInfoList, threadInfoList);
			this.agent.getDeviceMonitor().getDeviceState();
			if (AgentConfig.getInstance().debugEnabled.get()) {
				this.log.info("methodInfoList" + methodInfoList.size());
				this.log.info("threadInfoList" + threadInfoList.size());
			}

			// The lists are cloned so the bean still holds its entries after the originals are
			// cleared further down.
			ArrayList methodInfos = (ArrayList) methodInfoList.clone();
			ArrayList threadInfos = (ArrayList) threadInfoList.clone();

			resultBean.mMethodInfo = methodInfos;
			resultBean.mThreadInfo = threadInfos;

			resultBean.mMemoryCpuInfo = drainMemoryCpu();

			resultBean.mAccessMode = this.agent.getDeviceMonitor().getAccessMode();

			resultBean.mDeviceStateInfo = this.agent.getDeviceMonitor().getDeviceState();

			resultBean.mCrashTrail = ActivityTracer.buildActivityPath(AgentConfig.getUptimeMs());

			resultBean.mUserTrack = ActivityMonitor.getInstance().getUserTracks();

			resultBean.mNetworkStandard = NetworkStateInfo.getInstance(this.agent.getContext())
					.getNetworkSubtypeName();

			// Lag results are collected only on API 16 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				resultBean.mLagResult = this.agent.getLagMonitor().getLagResults(activityResult);
			}
		} catch (Exception e) {
			this.log.error("BRSDK-IR", e);
		}

		methodInfoList.clear();
		threadInfoList.clear();

		if (AgentConfig.getInstance().isReady() && AgentConfig.getInstance().debugEnabled.get()) {
			for (MethodInfoBean methodInfo : resultBean.mMethodInfo) {
				this.log.info(methodInfo.toString());
			}
			for (ThreadInfoBean threadInfo : resultBean.mThreadInfo) {
				this.log.info(threadInfo.toString());
			}
		}

		return resultBean;
	}

	/**
	 * Takes the closed spans, which is null when there are none, and keeps only those that started
	 * at or after the uptime base. Each kept span becomes one MethodInfoBean in the first list.
	 * The second list gets one ThreadInfoBean, with zero times, for each distinct combination of
	 * thread name, id and type.
	 */
	private void fillCollections(List<MethodInfoBean> matchedList, List<ThreadInfoBean> unmatchedList) {
		List<MetaMethod> metaMethods = InteractControllerHolder.instance.takeCompletedMethods();
		if (metaMethods != null) {
			if (metaMethods.size() > 0) {
				Iterator<MetaMethod> iterator = metaMethods.iterator();
				while (iterator.hasNext()) {
					MetaMethod mMethod = iterator.next();
					if ((mMethod).getStartTime() >= AgentConfig.getInstance().getUptimeBase()) {
						MethodInfoBean vMethodInfo = new MethodInfoBean();
						long startTimeUs = AgentConfig.toUptimeUs(mMethod.getStartTime());
						long endTimeUs = AgentConfig.toUptimeUs(mMethod.getEndTime());
						// give zero-length methods a minimal duration and cap long ones at 10 s
						if (endTimeUs == startTimeUs) {
							// Example: a start and end of 5,000,000 µs both become a span ending
							// at 5,000,999.
							endTimeUs += 999;
						} else if (endTimeUs - startTimeUs > 10000000) {
							// Example: a start of 1,000,000 and an end of 13,000,000 give an end
							// of 11,000,000.
							endTimeUs = startTimeUs + 10000000;
						}

						vMethodInfo.mStartTimeUs = startTimeUs;
						vMethodInfo.mEndTimeUs = endTimeUs;
						vMethodInfo.mName = mMethod.getDisplayName();
						vMethodInfo.mThreadId = mMethod.getThreadId();
						if (mMethod.getRequestUrl().length() > 0) {
							vMethodInfo.mRequestUrl = (mMethod.getRequestUrl());
						}
						matchedList.add(vMethodInfo);

						// A linear search: a thread counts as already listed only if its name, id
						// and type all match.
						boolean containsThread = false;
						if (unmatchedList != null && mMethod != null) {
							Iterator<ThreadInfoBean> threadIterator = unmatchedList.iterator();
							while (true) {
								if (!threadIterator.hasNext()) {
									break;
								}

								ThreadInfoBean vThreadInfo = threadIterator.next();
								String threadName = vThreadInfo.mName;
								if (threadName != null) {
									String mThreadName = mMethod.getThreadName();
									if (threadName.equals(mThreadName)) {
										int threadId = vThreadInfo.mId;
										int mThreadId = mMethod.getThreadId();
										if (threadId == mThreadId) {
											int threadType = vThreadInfo.mType;
											int mThreadType = mMethod.getThreadType();
											if (threadType == mThreadType) {
												containsThread = true;
												break;
											}
										}
									}
								}
							}
						}

						if (!containsThread) {
							ThreadInfoBean tinfo = new ThreadInfoBean();
							tinfo.mStartTimeUs = 0;
							tinfo.mEndTimeUs = 0;
							tinfo.mName = mMethod.getThreadName();
							tinfo.mId = mMethod.getThreadId();
							tinfo.mType = mMethod.getThreadType();
							unmatchedList.add(tinfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Polls the queue until it is empty. Because the queue is concurrent, samples added during the
	 * drain may be included. startTime is already in microseconds.
	 */
	private static List<MemoryCpuInfoBean> drainMemoryCpu() {
		ArrayList mcpuInfo = new ArrayList();
		Queue sampleRecord = InteractControllerHolder.instance.getSampleQueue();

		while (!sampleRecord.isEmpty()) {
			SampleRecord vSample = (SampleRecord) sampleRecord.poll();

			MemoryCpuInfoBean memCpuInfo = new MemoryCpuInfoBean();

			memCpuInfo.mAppCpu = vSample.cpu;
			memCpuInfo.mAppMemory = vSample.memory;
			memCpuInfo.mStartTimeUs = vSample.startTime;

			mcpuInfo.add(memCpuInfo);
		}

		return mcpuInfo;
	}

	/**
	 * Sampling resumes in the foreground, and backgrounding pauses it and cancels pending sampling
	 * steps.
	 */
	@Override
	public final void applicationForegrounded() {
		this.log.info("InteractCollector applicationForegrounded");

		InteractControllerHolder.instance.startSampler();
	}

	@Override
	public final void applicationBackgrounded() {
		this.log.info("InteractCollector applicationBackgrounded");

		InteractControllerHolder.instance.stopSampler();
	}
}
