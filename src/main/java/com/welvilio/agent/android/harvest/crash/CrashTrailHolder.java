package com.welvilio.agent.android.harvest.crash;

/**
 * Holder class for CrashTrail.
 */
final class CrashTrailHolder {
    /**
     * Created when this class is first initialized, which happens on the first getInstance call,
     * so creation is lazy.
     */
    static CrashTrail instance = new CrashTrail((byte) 0);
}
