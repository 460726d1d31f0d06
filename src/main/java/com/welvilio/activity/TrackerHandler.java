/*
 * Runs on the given Looper and turns monitor messages into calls back on the ActivityMonitor,
 * reading names and times from the data Bundle under "acName" and "acTimeMs". Codes 8 and 9 go to
 * onActivityStart and onActivityEnd, 10 calls the agent scheduler's schedule(2), 19 to 23 reach
 * the fragment handlers with message and bundle, and other codes do nothing here.
 */
package com.welvilio.activity;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.welvilio.agent.android.util.BaseHandler;

final class TrackerHandler extends BaseHandler {
    private ActivityMonitor tracker;

    public TrackerHandler(ActivityMonitor activityMonitor, Looper looper) {
        super(looper);
        this.tracker = activityMonitor;
    }

    @Override
    public final void handleMessage(Message message) {
        // Without an agent or a data bundle the message is dropped before the base handleMessage;
        // every other message, known code or not, reaches it.
        if (this.tracker.agent == null) {
            return;
        }
        Bundle data = message.getData();
        if (data == null) {
            return;
        }
        switch (message.what) {
            case 8:
                this.tracker.onActivityStart(data.getString("acName"), data.getLong("acTimeMs"));
                break;
            case 9:
                this.tracker.onActivityEnd(data.getString("acName"), data.getLong("acTimeMs"));
                break;
            case 10:
                this.tracker.agent.getScheduler().schedule(2);
                break;
            default:
                switch (message.what) {
                    case 19:
                        this.tracker.handleFragmentCreate(message, data);
                        break;
                    case 20:
                        this.tracker.handleFragmentViewCreate(message, data);
                        break;
                    case 21:
                        this.tracker.handleFragmentComplete(message, data);
                        break;
                    case 22:
                        this.tracker.handleFragmentVisibility(message, data);
                        break;
                    case 23:
                        this.tracker.handleFragmentHiddenChange(message, data);
                        break;
                }
        }
        super.handleMessage(message);
    }
}
