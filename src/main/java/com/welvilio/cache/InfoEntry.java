/*
 * One custom business-info record. Building it also registers its unique flag in the owning
 * queue's names list, which DataReporter.drainDefinedInfos walks to group entries by flag.
 */
package com.welvilio.cache;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.core.AgentImpl;

final class InfoEntry {
    String uniqueFlag;
    String businessContent;
    NetStateInfoBean netStateInfo;
    boolean pendingUpload;

    InfoEntry(ConfigHelper queue, String customerUniqueFlag, String customerBusinessContent, boolean upload) {
        AgentImpl agentImpl = Agent.getImpl();
        // Network state is captured only when the agent instance is an AgentImpl; otherwise it
        // stays null.
        if (agentImpl != null && agentImpl instanceof AgentImpl) {
            AgentImpl config = agentImpl;
            // Network state is taken at creation, so a drained entry reports the network from when
            // it was recorded.
            netStateInfo = config.getDeviceMonitor().getNetStateInfo();
        }
        uniqueFlag = customerUniqueFlag;
        businessContent = customerBusinessContent;
        pendingUpload = upload;
        // Adds the flag only if it is absent, so each flag is listed once however many entries
        // share it.
        if (!queue.names.contains(uniqueFlag))
            queue.names.add(uniqueFlag);
    }

}
