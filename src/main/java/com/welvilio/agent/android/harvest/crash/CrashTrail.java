/*
 * Forwards instrumented listener-entry events (item clicks, clicks, selections, page changes, menu
 * and options items) to the UserActionTracker singleton without adding logic of its own. The one
 * shared instance is built when CrashTrailHolder is initialized, which happens on the first
 * getInstance call, so callers reach it only through getInstance.
 */
package com.welvilio.agent.android.harvest.crash;

import android.view.View;

import com.welvilio.action.UserActionTracker;

/**
 * A utility class used to instrument event listeners
 */
public class CrashTrail {

    /**
     * Package-visible so CrashTrailHolder can build the instance while the no-argument constructor
     * stays private; the byte value is ignored.
     */
    CrashTrail(byte b) {
        this();
    }

    private CrashTrail() {
    }

    public static CrashTrail getInstance() {
        return CrashTrailHolder.instance;
    }

    // enter ListView.OnItemClickListener.onItemClick
    public void onItemClickEnter(View view, int position, Object info) {
        UserActionTracker.getInstance().trackItemClicked(view, position, info);
    }

    // enter View.OnClickListener.onClick
    public void onClickEventEnter(View view, Object info) {
        UserActionTracker.getInstance().trackClicked(view, info);
    }

    // enter ListView.OnItemSelectedListener.onItemSelected
    public void onItemSelectedEnter(View view, int position, Object info) {
        UserActionTracker.getInstance().trackItemSelected(view, position, info);
    }

    // enter ViewPager.OnPageChangeListener
    public void onPageSelectedEnter(int position, Object info) {
        UserActionTracker.getInstance().trackPageSelected(position, info);
    }

    // enter onMenuItemClick
    public void onMenuItemClickEnter(Object item, Object listener) {
        UserActionTracker.getInstance().trackMenuItemClick(item, listener);
    }

    // enter Activity.onOptionsItemSelected
    public void onOptionsItemSelectedEnter(Object item, Object listener) {
        UserActionTracker.getInstance().trackOptionsItemSelected(item, listener);
    }
}
