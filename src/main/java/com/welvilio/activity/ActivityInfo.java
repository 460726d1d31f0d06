/*
 * Plain holder for one activity's name, start, end and load times and its fragment results;
 * toString prints every field, formatting the fragment array with Arrays.toString.
 */
package com.welvilio.activity;

import java.util.Arrays;

public final class ActivityInfo {
    public String activityName;
    public long endTimeUs;
    public FragmentInfo[] fragmentResults;
    public long loadTimeUs;
    public long startTimeUs;

    public ActivityInfo(ActivityMonitor activityMonitor) {
    }

    @Override
    public final String toString() {
        return "ActivityResult{activityName='" + this.activityName + '\'' + ", startTimeUs=" + this.startTimeUs + ", endTimeUs=" + this.endTimeUs + ", loadTimeUs=" + this.loadTimeUs + ", fragmentResults=" + Arrays.toString(this.fragmentResults) + '}';
    }
}
