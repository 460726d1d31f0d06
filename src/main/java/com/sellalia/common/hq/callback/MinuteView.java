/*
 * Receives selection-state updates from Hq27Presenter, flagged as streamed or not.
 */
package com.sellalia.common.hq.callback;

import com.sellalia.common.bean.SelectionState;

public interface MinuteView {
    void onMinuteUpdate(SelectionState state, int pageId, boolean streamed);
}
