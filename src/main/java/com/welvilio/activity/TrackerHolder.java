/*
 * Holds one ActivityMonitor, created when this holder class is first initialized.
 */
package com.welvilio.activity;

final class TrackerHolder {
    static final ActivityMonitor instance = new ActivityMonitor((byte) 0);
}
