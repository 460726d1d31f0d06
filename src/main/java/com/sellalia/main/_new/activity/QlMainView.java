/*
 * Empty view contract for QlMainPresenter that adds nothing beyond DataCallback.
 */
package com.sellalia.main._new.activity;

import com.sellalia.common.basenew.DataCallback;

public interface QlMainView extends DataCallback {
}
