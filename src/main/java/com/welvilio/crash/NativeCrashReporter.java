package com.welvilio.crash;

import android.content.Context;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.upload.CrashUploader;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.core.AgentImpl;
import com.welvilio.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receives native crashes from the crash library. The process is going down, so the crash is
 * saved and sent at once through the crash-only uploader, which needs nothing but the stored
 * request header.
 */
public final class NativeCrashReporter {
    private static final NativeCrashReporter INSTANCE = new NativeCrashReporter();
    private CrashModule crashModule;

    private NativeCrashReporter() {
    }

    public static NativeCrashReporter getInstance() {
        return INSTANCE;
    }

    public void setCrashModule(CrashModule crashModule) {
        this.crashModule = crashModule;
    }

    /**
     * msg is the library's report: the first line names the signal, the rest is the native stack.
     */
    public void reportCrash(String msg) {
        if (msg == null) {
            return;
        }
        // A message without a newline is used whole as its first line.
        String firstLine = msg.split("\n", 2)[0].trim();
        CrashLogBean crash = new CrashLogBean();
        // Milliseconds times 1000, so the crash time is in microseconds.
        crash.mCrashTime = System.currentTimeMillis() * 1000L;
        crash.mCrashId = UUID.randomUUID().toString();
        crash.mAppVersion = AgentImpl.getAppVersion();
        crash.mLastAppVersion = AgentImpl.getLastAppVersion();
        crash.mErrorName = firstLine;
        crash.mCausedBy = "Caused by: " + firstLine;
        crash.mErrorDump = msg;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ed", crash.mErrorDump);
        params.put("en", crash.mErrorName);
        params.put("av", crash.mAppVersion);
        params.put("cg", crash.mCrashId);
        // A crash that could not be saved is not uploaded either.
        if (!CrashStore.getInstance().saveNativeCrash(params)) {
            return;
        }
        Context context = ContextProvider.getContext();
        // Without a context the crash stays saved but is not sent now.
        if (context != null) {
            List<CrashLogBean> list = new ArrayList<CrashLogBean>();
            list.add(crash);
            new CrashUploader(context, LogManager.getDelegate()).uploadCrashLogs(list);
        }
    }
}
