package com.welvilio.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.agent.android.comm.upload.UploadExecutor;
import com.welvilio.agent.android.util.BaseHandler;
import com.welvilio.agent.android.util.NamedHandlerThread;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentState;
import com.welvilio.logging.LogManager;

/**
 * The agent's worker thread and timers: it starts the agent, fetches the config again every "nc"
 * seconds, uploads every "rcy" seconds, and runs the uploads other parts ask for (background,
 * crash, new data).
 */
public final class Scheduler {
    /**
     * MSG_NET_RETRY runs the same upload as the timer but does not schedule the next timer tick.
     */
    static final int MSG_INIT = 0;
    static final int MSG_CONFIG = 1;
    static final int MSG_UPLOAD_TIMER = 3;
    static final int MSG_SCHEDULE = 4;
    static final int MSG_NET_RETRY = 8;
    /** a config request that failed is tried again after this long */
    private static final long CONFIG_RETRY_MS = 60 * 1000L;
    /** upload period while the server gave no cycles */
    private static final int DEFAULT_CYCLE_SEC = 60;

    private static final Scheduler INSTANCE = new Scheduler();

    private HandlerThread thread;
    private Handler handler;
    private volatile AgentImpl agent;
    /**
     * Indexes the server's cycle list. It resets to 0 on each config reply and grows with each
     * timer upload; past the end, the last cycle repeats.
     */
    private int uploadRound;
    /**
     * Passed to the next config request and kept until one succeeds or a config is ready.
     */
    private boolean configFailed;

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void start(AgentImpl impl) {
        if (thread != null) {
            return;
        }
        agent = impl;
        thread = new NamedHandlerThread("Scheduler");
        thread.start();
        handler = new BaseHandler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        };
        // Both messages go to one looper in this order, so init finishes before the first config
        // request.
        handler.sendEmptyMessage(MSG_INIT);
        handler.sendEmptyMessage(MSG_CONFIG);
    }

    public synchronized void stop() {
        if (thread != null) {
            // handler stays set after stop; messages posted later go to a quit looper and are
            // never run.
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * A config reply was applied: the upload timer restarts with the first of its cycles.
     */
    public void onConfigReady() {
        Handler h = handler;
        if (h == null) {
            return;
        }
        uploadRound = 0;
        // Removing the pending tick first keeps only one chain of timer messages alive.
        h.removeMessages(MSG_UPLOAD_TIMER);
        h.sendEmptyMessageDelayed(MSG_UPLOAD_TIMER, nextCycleSec() * 1000L);
    }

    /**
     * Runs one upload of the given type (1 exit, 2 background, 3 timer, 4 immediately, 5 crash) on
     * the scheduler thread.
     */
    public void schedule(int uploadType) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(MSG_SCHEDULE, uploadType, 0).sendToTarget();
        }
    }

    /** A collector received data that should leave at once (a page crash). */
    public void onDataChanged() {
        schedule(4);
    }

    private int nextCycleSec() {
        int[] cycles = agent == null ? null : agent.getConfigContext().getConfigResponse().getDataBackCycleSec();
        if (cycles == null || cycles.length == 0) {
            return DEFAULT_CYCLE_SEC;
        }
        // For example, cycles {30, 60, 300} wait 30, 60 and 300 s for rounds 0, 1 and 2, then 300
        // s after that. A zero or negative entry falls back to 60 s.
        int cycle = cycles[Math.min(uploadRound, cycles.length - 1)];
        return cycle > 0 ? cycle : DEFAULT_CYCLE_SEC;
    }

    private void handle(Message msg) {
        AgentImpl impl = agent;
        if (impl == null) {
            return;
        }
        switch (msg.what) {
            case MSG_INIT:
                impl.init();
                break;
            case MSG_CONFIG:
                // Outside STARTED nothing is rescheduled, so the config chain stops here.
                if (impl.getState() != AgentState.STARTED) {
                    break;
                }
                boolean ok = impl.getConfigContext().requestConfig(configFailed);
                // A request only counts as failed when no config is ready at all. A failure with
                // an earlier config in place follows the normal interval.
                configFailed = !ok && !impl.getConfigContext().getConfigResponse().isConfigReady();
                Context ctx = impl.getContext();
                int next = ConfigHelper.getIntPref(ctx, "ConfigInterval", "nextConfigInterval");
                // A failure retries after 60 s. Otherwise the saved interval is in seconds; a
                // value that is not positive ends the chain.
                if (configFailed) {
                    handler.sendEmptyMessageDelayed(MSG_CONFIG, CONFIG_RETRY_MS);
                } else if (next > 0) {
                    handler.sendEmptyMessageDelayed(MSG_CONFIG, next * 1000L);
                }
                break;
            case MSG_UPLOAD_TIMER:
            case MSG_NET_RETRY:
                // Type 3 is the timer upload (see schedule).
                upload(impl, 3);
                if (msg.what == MSG_UPLOAD_TIMER) {
                    uploadRound++;
                    handler.sendEmptyMessageDelayed(MSG_UPLOAD_TIMER, nextCycleSec() * 1000L);
                }
                break;
            case MSG_SCHEDULE:
                upload(impl, msg.arg1);
                break;
            default:
                break;
        }
    }

    private void upload(AgentImpl impl, int type) {
        UploadExecutor uploader = impl.getUploader();
        // Skipped silently; the timer round still advances and reschedules.
        if (uploader == null || impl.getState() != AgentState.STARTED) {
            return;
        }
        int code = uploader.uploadByType(type);
        LogManager.getDelegate().info("upload type " + type + " result " + code);
    }
}
