package com.sellalia.zhdc.ui.dialog;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * 可序列化的 SparseArray.
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
}
