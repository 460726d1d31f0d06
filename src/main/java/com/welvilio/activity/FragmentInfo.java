/*
 * Per-fragment timing record whose timestamps come from SystemClock.uptimeMillis passed through
 * the monitor's normalizeDuration. recordStopTime and recordPauseTime fill time fields;
 * saveUserTrack picks a start time and attaches a UserTrack in the monitor's userTracks under
 * hashCode; finalizeResult picks the end time, writes the staying duration once, and re-files the
 * track under a derived key.
 */
package com.welvilio.activity;

import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.agent.android.comm.data.UserTrack;

public final class FragmentInfo {
    /**
     * Transient, like hashCode, so Java serialization skips it.
     */
    public transient String activityName;
    long attachTimeMs;
    public transient int hashCode;
    long initTimeMs;
    public String fragmentName;
    long readyTimeMs;
    long createTimeMs;
    long resumeTimeMs;
    long visibleTimeMs;
    long stopTimeMs;
    public long startTimeUs;
    private long loadTimeUs;
    long pauseTimeMs;
    public long endTimeUs;
    private ActivityMonitor tracker;

    public FragmentInfo(ActivityMonitor activityMonitor) {
        this.tracker = activityMonitor;
    }

    /**
     * Load time is stop minus resume when resume is set, else stop minus create when create is
     * set; with neither it keeps its previous value.
     */
    public final void recordStopTime() {
        this.stopTimeMs = this.tracker.normalizeDuration(SystemClock.uptimeMillis());
        long resume = this.resumeTimeMs;
        if (resume != 0) {
            this.loadTimeUs = this.stopTimeMs - resume;
        } else if (this.createTimeMs != 0) {
            this.loadTimeUs = this.stopTimeMs - this.createTimeMs;
        }
    }

    /**
     * Each call fills at most one of readyTimeMs (init set, ready unset) or visibleTimeMs (attach
     * set, visible unset), in that priority, and never overwrites a filled value.
     */
    public final void recordPauseTime() {
        this.pauseTimeMs = this.tracker.normalizeDuration(SystemClock.uptimeMillis());
        if (this.initTimeMs != 0 && this.readyTimeMs == 0) {
            this.readyTimeMs = this.pauseTimeMs;
        } else if (this.attachTimeMs != 0 && this.visibleTimeMs == 0) {
            this.visibleTimeMs = this.pauseTimeMs;
        }
    }

    /**
     * Start time comes from init, attach, then stop; with none set the method returns without
     * touching userTracks. An existing track under hashCode is reused, else a new one is stored.
     */
    final void saveUserTrack() {
        if (this.initTimeMs != 0) {
            this.startTimeUs = this.initTimeMs;
        } else if (this.attachTimeMs != 0) {
            this.startTimeUs = this.attachTimeMs;
        } else if (this.stopTimeMs == 0) {
            return;
        } else {
            this.startTimeUs = this.stopTimeMs;
        }
        UserTrack userTrack = this.tracker.userTracks.get(this.hashCode);
        if (userTrack == null) {
            userTrack = new UserTrack(this.hashCode);
            this.tracker.userTracks.put(this.hashCode, userTrack);
        }
        userTrack.fragmentName = this.fragmentName;
        userTrack.activityName = this.tracker.resolveActivityName();
    }

    public final void finalizeResult() {
        if (this.readyTimeMs != 0) {
            this.endTimeUs = this.readyTimeMs;
        } else if (this.visibleTimeMs != 0) {
            this.endTimeUs = this.visibleTimeMs;
        } else if (this.pauseTimeMs != 0) {
            this.endTimeUs = this.pauseTimeMs;
        } else {
            this.endTimeUs = this.tracker.normalizeDuration(SystemClock.uptimeMillis());
        }
        UserTrack userTrack = this.tracker.userTracks.get(this.hashCode);
        // Only a track with empty or "0" stavingTime is finished; since the track then leaves the
        // hashCode key, a later call for the same hashCode finds no track and does nothing.
        if (userTrack != null && (TextUtils.isEmpty(userTrack.stavingTime) || userTrack.stavingTime.equals("0"))) {
            if (this.startTimeUs == 0) {
                this.startTimeUs = this.stopTimeMs != 0 ? this.stopTimeMs : this.createTimeMs != 0 ? this.createTimeMs : this.attachTimeMs != 0 ? this.attachTimeMs : this.initTimeMs;
            }
            if (this.endTimeUs == 0) {
                this.endTimeUs = this.pauseTimeMs != 0 ? this.pauseTimeMs : this.visibleTimeMs != 0 ? this.visibleTimeMs : this.readyTimeMs != 0 ? this.readyTimeMs : this.tracker.normalizeDuration(SystemClock.uptimeMillis());
            }
            long duration = this.endTimeUs - this.startTimeUs;
            StringBuilder sb = new StringBuilder();
            // A non-positive duration is replaced by the fixed value 952700.
            if (duration <= 0) {
                duration = 952700;
            }
            sb.append(duration);
            userTrack.stavingTime = sb.toString();
            if (TextUtils.isEmpty(userTrack.activityName)) {
                userTrack.activityName = this.tracker.resolveActivityName();
            }
            this.tracker.userTracks.remove(Integer.valueOf(this.hashCode));
            // look for a free key below Integer.MAX_VALUE - hashCode, giving up after 200 tries
            int i = 0;
            int slot;
            while (true) {
                int base = Integer.MAX_VALUE - this.hashCode;
                int next = i + 1;
                // Candidate keys step down by two from Integer.MAX_VALUE - hashCode: for hashCode
                // 7 they are 2147483640, 2147483638 and so on. After 200 candidates the last is
                // used even if taken, replacing that entry; a negative hashCode makes the
                // subtraction wrap.
                slot = base - (i << 1);
                if (this.tracker.userTracks.get(slot) == null || next >= 200) {
                    break;
                }
                i = next;
            }
            this.tracker.userTracks.put(slot, userTrack);
        }
    }

    @Override
    public final String toString() {
        return "FragmentResult{" + "fragmentName='" + this.fragmentName + ',' + "startTimeUs=" + this.startTimeUs + ", endTimeUs=" + this.endTimeUs + ", loadTimeUs=" + this.loadTimeUs + ", hashCode=" + this.hashCode + ", activityName='" + this.activityName + '}';
    }
}
