/*
 * Gives subclasses a map of titles keyed by int.
 */
package com.sellalia.common.base;

import android.util.SparseArray;

public abstract class LeftSclListFragment extends BaseFragment {

    protected SparseArray<String> titles = new SparseArray<>();
}
