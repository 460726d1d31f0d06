package com.sellalia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.sellalia.common.view.QueryKeyboard;

/**
 * 代码输入框的数字键盘: 用自定义键盘 (QueryKeyboard) 代替系统软键盘, 输入写回输入框.
 */
public class KeyboardUtil {

    public interface KeyboardListener {
        /** 键盘收起 */
        void onKeyboardAction();
    }

    private final Activity mActivity;
    private final EditText mEditText;
    private final QueryKeyboard mKeyboard;
    private KeyboardListener mListener;

    public KeyboardUtil(Activity activity, EditText editText) {
        mActivity = activity;
        mEditText = editText;
        mKeyboard = new QueryKeyboard(activity);
        // Every change replaces the whole field text with the keyboard's value, and the caret
        // moves to the end so the next key press continues from there.
        mKeyboard.setOnInputChangeListener(new QueryKeyboard.OnInputChangeListener() {
            @Override
            public void onInputChanged(String input) {
                mEditText.setText(input);
                mEditText.setSelection(input.length());
            }
        });
        // Any dismissal of the popup, whoever closes it, reaches the listener. Nothing is called
        // while no listener has been set.
        mKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mListener != null) {
                    mListener.onKeyboardAction();
                }
            }
        });
    }

    /**
     * 输入框获得焦点时不弹出系统软键盘, 已弹出的收起
     */
    public void hideSystemKeyboard() {
        // Stops the system keyboard from opening when the field takes focus. The hide call below
        // handles a keyboard that is already open.
        mEditText.setShowSoftInputOnFocus(false);
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        if (mEditText.getWindowToken() == null) {
            // 界面还未显示, 等输入框挂到窗口上再弹出
            mEditText.post(new Runnable() {
                @Override
                public void run() {
                    if (mEditText.getWindowToken() != null) {
                        showKeyboard();
                    }
                }
            });
            return;
        }
        // This keeps the keyboard from being shown twice, or shown over an activity that is
        // closing.
        if (!mKeyboard.isShowing() && !mActivity.isFinishing()) {
            // The keyboard starts from the field's current text, so edits continue from it instead
            // of from empty.
            mKeyboard.setValue(mEditText.getText().toString());
            mKeyboard.show(mEditText);
        }
    }

    public void hideKeyboard() {
        if (mKeyboard.isShowing()) {
            mKeyboard.dismiss();
        }
    }

    public void setKeyboardListener(KeyboardListener listener) {
        mListener = listener;
    }
}
