/*
 * Turns crash, ANR and error records into CrashLogBean reports and decides whether each is saved,
 * uploaded or dropped. The constructor hands this module to the native crash reporter, the ANR
 * monitor and the exception monitor. buildCrashLog fills the fields every report shares, and
 * buildAnrLog, buildErrorLog and buildJavaCrashLog add their own on top. handleCrash saves a
 * record through CrashStore and, when allowed, schedules CrashReportCallback to upload.
 * setIgnoredThreadId and setThreadName must run before a build so the crashing thread is left out
 * of the thread dump and named in error logs.
 */
package com.welvilio.crash;

import android.os.SystemClock;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.activity.ActivityTracer;
import com.welvilio.agent.android.comm.data.ANRLogBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.OtherThreadBean;
import com.welvilio.agent.android.util.AgentUtil;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.agent.android.util.TimedExecutor;
import com.welvilio.anr.AnrInfo;
import com.welvilio.anr.AnrMonitor;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.crashhandler.JavaCrashInfo;
import com.welvilio.devicestate.NetworkStateInfo;
import com.welvilio.exception.ErrorInfo;
import com.welvilio.exception.ExceptionMonitor;
import com.welvilio.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CrashModule extends AgentModule
{
    
    private AnrMonitor anrMonitor;
    private ExceptionMonitor exceptionMonitor;
    /**
     * Crashing thread's id: buildCrashLog skips it in the other-threads dump and buildErrorLog
     * reports it. The default -1 matches no thread, since Java thread ids are positive.
     */
    private long ignoredThreadId = -1;
    private String threadName = "";
    private NativeCrashReporter dispatcher;

    public CrashModule(AgentImpl agentImpl)
    {
        super(agentImpl);
        dispatcher = NativeCrashReporter.getInstance();
        dispatcher.setCrashModule(this);
        
        anrMonitor = new AnrMonitor();
        anrMonitor.setCrashModule(this);
        
        exceptionMonitor = new ExceptionMonitor();
        exceptionMonitor.setCrashModule(this);
    }

    @Override
    public final boolean startMonitoring()
    {
    	if(AgentConfig.getInstance().debugEnabled.get()){
    		log.info("Crash started...");
    	}
    	// Exceptions are hooked before ANRs, and stopMonitoring stops them in the reverse order.
    	exceptionMonitor.start();
        anrMonitor.start();
        
    	
        return true;
    }

    @Override
    public final boolean stopMonitoring()
    {
    	if (AgentConfig.getInstance().debugEnabled.get()) {
    		log.info("Crash stopped...");
    	}
    	anrMonitor.stop();
    	exceptionMonitor.stop();
        return true;
    }

    public final void stopAnrMonitor()
    {
        anrMonitor.stop();
    }

    public final void startExceptionMonitor()
    {
        exceptionMonitor.start();
    }

    public final void startAnrMonitor()
    {
        anrMonitor.start();
    }

    /**
     * Drains every stored crash into a list by taking each record's pending log, which clears it
     * from the record. Returns null rather than an empty list when the store holds nothing, so
     * callers must check for null. Expired or undecodable entries never reach this list, because
     * loadCrashRecords drops them.
     */
    public static List<CrashLogBean> collectStoredCrashes()
    {
        List<CrashLogBean> logs;

        List<CrashRecord> list = CrashStore.getInstance().loadCrashRecords();
        if (list.size() > 0)
        {
            logs = new ArrayList<CrashLogBean>();
            for (int i = 0; i < list.size(); i++)
            {
                CrashRecord record = list.get(i);
                logs.add(record.takePendingLog());
            }
        }
        else
            logs = null;
        return logs;
    }

    /**
     * Adds an ANRLogBean holding the six ANR fields copied from info. The top-level cause, name
     * and dump stay unset on this path, so CrashStore fingerprints ANR reports from the ANRLogBean
     * fields.
     */
    public final CrashLogBean buildAnrLog(AnrInfo info)
    {
        CrashLogBean crashLog = buildCrashLog(info);
        ANRLogBean anrLog = new ANRLogBean();
        anrLog.mAnrMessage = info.anrMessage;
        anrLog.mAnrThread = info.anrThread;
        anrLog.mAnrType = info.anrType;
        anrLog.mCausedBy = info.causedBy;
        anrLog.mAnrPart = info.anrPart;
        anrLog.mAnrTrace = info.anrTrace;
        crashLog.mAnrLog = anrLog;
        return crashLog;
    }

    /**
     * AnrInfo, ErrorInfo and JavaCrashInfo all arrive here as a CrashRecord. The crash time, a
     * fresh random id unrelated to the record's own crashId, versions, device state, the activity
     * path since the record's session start, user tracks and network subtype are always filled.
     * Logcat and the other-threads dump depend on their config switches.
     */
    private CrashLogBean buildCrashLog(CrashRecord record)
    {
        CrashLogBean crashLog = new CrashLogBean();
        crashLog.mCrashTime = record.crashTime;
        crashLog.mCrashId = UUID.randomUUID().toString();
        crashLog.mAppVersion = AgentImpl.getAppVersion();
        crashLog.mSdkVersion = "3.4.0";
        crashLog.mLastAppVersion = AgentImpl.getLastAppVersion();
        crashLog.mAccessMode = agent.getDeviceMonitor().getAccessMode();
        crashLog.mDeviceStateInfo = agent.getDeviceMonitor().getDeviceState();
        crashLog.mCrashTrail = ActivityTracer.buildActivityPath(record.sessionStart);
        crashLog.mUserTrack = ActivityMonitor.getInstance().getUserTracks();
        crashLog.mNetworkStandard = NetworkStateInfo.getInstance(agent.getContext()).getNetworkSubtypeName();
        boolean needUploadLog = AgentConfig.getInstance().isSystemLogcat();
        if(needUploadLog){
            crashLog.mLogcatInfo = AgentUtil.readLogcat(1000);
        }
        List<OtherThreadBean> otherThreadsInfo = null;
        if (AgentConfig.getInstance().isOpenCrashThread())
        {
            otherThreadsInfo = new ArrayList<OtherThreadBean>();
            StringBuilder otherThreadInfos = new StringBuilder();
            // Snapshot of every live thread's stack at this moment; the crashing thread is
            // filtered out by id below.
            Set<Map.Entry<Thread, StackTraceElement[]>> threads = Thread.getAllStackTraces().entrySet();
            for(Map.Entry<Thread, StackTraceElement[]> thread : threads){
            	OtherThreadBean otherThreadInfo = new OtherThreadBean();
            	Thread t = thread.getKey();
            	//过滤crash的thread
            	if (ignoredThreadId == t.getId()) {
            		continue;
            	}
            	StackTraceElement[] traceElements = thread.getValue();
            	// One builder is reused for every thread, so it is cleared before each dump.
            	otherThreadInfos.setLength(0);
                // A thread with no Java frames gets a single placeholder frame, so its dump is
                // never empty.
                if (traceElements.length == 0)
                {
                    otherThreadInfos.append("at dalvik.system.NativeStart.run(Native Method)");;
                }
                else
                {
                    for(StackTraceElement traceElement : traceElements){
                    	// Each frame becomes one CRLF-terminated line, e.g. "at
                    	// com.x.Foo.bar(Foo.java:10)".
                    	otherThreadInfos.append("at " + traceElement.toString() + "\r\n");
                    }
                }
            	otherThreadInfo.mThreadId = t.getId();
            	otherThreadInfo.mThreadName = t.getName();
            	otherThreadInfo.mThreadDump = otherThreadInfos.toString();
            	otherThreadsInfo.add(otherThreadInfo);
            }
            crashLog.mOtherThreadsInfo = otherThreadsInfo;
        }
        return crashLog;
    }
    
    public final void setIgnoredThreadId(long ignoredThreadId) {
		this.ignoredThreadId = ignoredThreadId;
	}

	/**
	 * The agent check comes first because buildCrashLog reads the device monitor and context
	 * through agent. The thread id and name come from setIgnoredThreadId and setThreadName. If
	 * those have not been called, -1 and an empty name are reported.
	 */
	public final CrashLogBean buildErrorLog(ErrorInfo info)
    {
        if (agent == null)
        {
        	LogManager.getDelegate().severe("Error record crash");
        	return null;
        }
        CrashLogBean crashLog = buildCrashLog(info);
        crashLog.mCausedBy = info.causedBy;
        crashLog.mErrorName = info.errorName;
        crashLog.mErrorDump = info.errorDump;
        crashLog.mThreadId = ignoredThreadId;
        crashLog.mThreadName = threadName;
        crashLog.mUserTrack = ActivityMonitor.getInstance().getUserTracks();
        return crashLog;
    }
    
    public final void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * If the dump contains either of two fixed markers and safe-guard mode is on, this sets the
	 * CrashSafeGuard preference and stores the current app version. handleCrash reads that
	 * preference and uploads even when the crash was not saved or uploads are disallowed.
	 */
	public final CrashLogBean buildJavaCrashLog(JavaCrashInfo info)
    {
        CrashLogBean crashLog = buildCrashLog(info);
        crashLog.mCausedBy = info.causedBy;
        crashLog.mErrorName = info.errorName;
        crashLog.mErrorDump = info.errorDump;
        boolean needDeleteConfig = info.errorDump.contains("317844B0CDB0A832") || info.errorDump.contains("317844B0CDB0A833");
        if (needDeleteConfig && AgentConfig.getInstance().isSafeGuard()) {
        	ConfigHelper.putBooleanPref(ContextProvider.getContext(), "CrashSafeGuard", "safeGuard", true);
        	ConfigHelper.putStringPref(ContextProvider.getContext(), "AppVersion", "version", AgentImpl.getAppVersion());
        }
        return crashLog;
    }

    /**
     * The record's pending log must already be set, since CrashStore.saveCrash takes it from the
     * record. With no agent, this returns at once. If the SDK is not yet started, the crash is
     * saved without releasing the agent. If tracing is disallowed, the crash is dropped and the
     * agent released. If reporting is off, this only logs. Otherwise the crash is saved and
     * uploaded only if the safe-guard preference is set, or if it was saved and uploads are
     * allowed. Every other path releases the agent.
     */
    public final void handleCrash(CrashRecord record)
    {
        final AgentImpl impl = agent;
        if (impl == null)
        {
        	if(AgentConfig.getInstance().debugEnabled.get()){
        		log.warn("Agent impl null!!!!!!!!!");
        	}
        	return;
        }

        if(!AgentConfig.getInstance().isStartupReady()){
        	if(AgentConfig.getInstance().debugEnabled.get())
        		log.warn("Crash occurred too early to BRSDK had not launched completely.");
            if (CrashStore.getInstance().saveCrash(record))
            {
            	if (AgentConfig.getInstance().debugEnabled.get())
                    log.warn("Saved successed! BRAgent exit!");
            }
            else
            {
                if (AgentConfig.getInstance().debugEnabled.get())
                    log.warn("None crash saved! BRAgent exit!");
            }
        	return;
        }

        if(!impl.getUploader().isTraceAllowed()){
            if (AgentConfig.getInstance().debugEnabled.get())
                log.warn("Discard crash! BRAgent exit!");
        	impl.release();
        	return;
        }

        try
        {
            if (!AgentConfig.getInstance().isReportCrash())
            {
                if (AgentConfig.getInstance().debugEnabled.get())
                    log.warn("A crash has been detected but no need to report crash from configuration! Just for printing ...");
                return;
            }

            
            // Saved before the upload decision, so the crash is kept even if no upload runs.
            // saveCrash gives false for a repeat within five minutes or for a report with no
            // fingerprint.
            boolean saved = CrashStore.getInstance().saveCrash(record);
            boolean ShouldUploadBySafe = ConfigHelper.getBooleanPref(impl.getContext(), "CrashSafeGuard", "safeGuard");
            //静默保存错误日志 
            if(!ShouldUploadBySafe && !(saved && impl.getUploader().isUploadAllowed())){
            	if (AgentConfig.getInstance().debugEnabled.get())
                    log.warn("No need upload  but need save.");
                if (saved)
                {
                	if (AgentConfig.getInstance().debugEnabled.get())
                        log.warn("Save successed! BRAgent exit!");
                }
                else
                {
                    if (AgentConfig.getInstance().debugEnabled.get())
                        log.warn("None crash saved! BRAgent exit!");
                }
                impl.release();
                return;
            }
            long startMs = SystemClock.uptimeMillis();
            if (AgentConfig.getInstance().debugEnabled.get())
                log.warn("Save successed! reporting ...");
            exceptionMonitor.stop();
            // The upload runs through CrashReportCallback under a TimedExecutor with a limit of
            // 2000, and the agent is released once execute returns.
            new TimedExecutor(2000, new CrashReportCallback(this)).execute();
            impl.release();
            if (AgentConfig.getInstance().debugEnabled.get())
            	log.info("crash collection took " + (SystemClock.uptimeMillis() - startMs) + "ms");
        }
        catch(Throwable throwable)
        {
            log.error("Error encountered while preparing crash for Welvilio! BRAgent exit!", throwable);
            impl.release();
        }
    }

    public final void stopExceptionMonitor()
    {
        exceptionMonitor.stop();
    }
    
    /**
     * Loads the native library named by the fixed string below. A missing library is logged and
     * swallowed, so startup continues without it.
     */
    public final void initNativeCrashLibrary() {
    	
    	
    	LogManager.getDelegate().info("native crash started...");
    	
    	
		try {
			 System.loadLibrary("317844B0CDB0A833");
		}catch (UnsatisfiedLinkError e) {
			AgentConfig.logger.info("Exception occured while loading 833 library");
			LogManager.getDelegate().error("Exception occured while loading 833 library", e);
		}
	}
}
