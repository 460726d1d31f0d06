/*
 * Carries one crash's id, time, session start and cause, plus the CrashLogBean waiting to be
 * stored or sent; CrashStore sets and takes that log as records move to and from storage.
 */
package com.welvilio.crash;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;

import java.util.Random;
import java.util.UUID;

public class CrashRecord
{
    private UUID crashId;
    public long crashTime;
    private CrashLogBean pendingLog = null;
    public long sessionStart;
    public String causedBy;

    public CrashRecord()
    {
        final Random random = new Random();
        // Built from two random longs; replaced through setCrashId when a record is restored from
        // the store.
        crashId = new UUID(random.nextLong(), random.nextLong());
        // Milliseconds scaled by 1000, so a clock reading of 1,500 ms stores 1,500,000.
        crashTime = (System.currentTimeMillis() * 1000);
        sessionStart = AgentConfig.getUptimeMs();
    }

    public final UUID getCrashId()
    {
        return crashId;
    }

    public final void setCrashId(String pCrashId)
    {
        // UUID.fromString throws IllegalArgumentException on a malformed key; loadCrashRecords
        // catches it and skips that entry.
        crashId = UUID.fromString(pCrashId);
    }

    /**
     * Returns the pending crash log and clears it, logging it when
     * debug logging is enabled.
     *
     * @return the pending crash log, or null if none is set.
     */
    public final CrashLogBean takePendingLog()
    {
        final CrashLogBean crashLog = pendingLog;
        if (crashLog == null)
            pendingLog = null;
        else
        {
            pendingLog = null;
            if (AgentConfig.getInstance().debugEnabled.get())
                LogManager.getDelegate().info(crashLog.toString());
        }
        return crashLog;
    }

    public final void setPendingLog(final CrashLogBean pPendingLog)
    {
        pendingLog = pPendingLog;
    }

}
