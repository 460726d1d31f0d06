package com.welvilio.agent.android.comm.upload;

/**
 * Load testing of the upload path: while a repeat count is set, the next upload sends the last
 * collected unit that many more times, then the count goes back to 0.
 */
final class DataMakerTest {
    /**
     * volatile so every thread sees a reset to 0 at once. A count of 0 or less means no extra
     * sends.
     */
    private volatile int repeatCount;

    DataMakerTest(byte unused) {
    }

    static DataMakerTest getInstance() {
        return DataMakerHolder.instance;
    }

    boolean needMakeData() {
        return repeatCount > 0;
    }

    int getRepeatCount() {
        return repeatCount;
    }

    void resetRepeatCount() {
        repeatCount = 0;
    }
}
