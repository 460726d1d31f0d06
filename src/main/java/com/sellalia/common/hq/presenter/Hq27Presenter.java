/*
 * Requests minute data for one underlying entry, using a field list taken from the app's stored
 * preferences, and forwards SelectionState replies to a MinuteView. Event type 100 is forwarded
 * with the streamed flag false and type 101 with it true. Other item classes are ignored.
 */
package com.sellalia.common.hq.presenter;

import android.arch.lifecycle.Lifecycle;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.hq.callback.MinuteView;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.utils.Logger;

import java.util.List;

public class Hq27Presenter extends BasePresenterNew<MinuteView> {

    private static final String TAG = Hq27Presenter.class.getSimpleName();

    public Hq27Presenter(MinuteView view, Lifecycle lifecycle) {
        super(lifecycle);
        this.setView(view);
    }

    /**
     * The field list is fetched again on each call rather than kept in the presenter.
     */
    public void requestMinute(UnderlyingItem underlying, int pageId) {
        List<Integer> tests = QlMobileApp.getInstance().spUtils.getTxbjFields();
        QuoteRequests.sendPageRequest(ConnectionManager.getInstance().getHqClient(), underlying, tests, pageId, true);
    }

    @Override
    public void onEventType2(int type, int typeChild, int eventC, int pageId, Object item, MessageEvent rawEvent) {
        Logger.debug(TAG, "onEvent--->type:" + "行情27" + "--->[" + type + "," + eventC + "]");
        switch (type) {
            case 100:
                if (item instanceof SelectionState) {
                    getView().onMinuteUpdate((SelectionState) item, pageId, false);
                }
                break;
            case 101:
                if (item instanceof SelectionState) {
                    getView().onMinuteUpdate((SelectionState) item, pageId, true);
                }
                break;
        }
    }
}
