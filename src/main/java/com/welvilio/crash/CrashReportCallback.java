/*
 * Timed task that uploads crashes: it reaches the crash module through the owner's agent and
 * returns null if either is missing. Otherwise it queues new crash data and starts an upload of
 * type 5.
 */
package com.welvilio.crash;

import com.welvilio.agent.android.util.TimedTask;

final class CrashReportCallback implements TimedTask
{
    private CrashModule owner;

    CrashReportCallback(CrashModule pModule)
    {
        owner = pModule;
    }

    @Override
    public final Object run()
    {
        if ((owner.agent == null) || (owner.agent.getCrashModule() == null)) {
            return null;
        }
        CrashModule module = owner.agent.getCrashModule();
        module.agent.getUploader().addNewCrashUploadData();
        module.agent.getUploader().uploadByType(5);
        return null;
    }

}
