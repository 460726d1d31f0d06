package com.sellalia.update.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * Update prompt: title, message, a confirm button and, when the cancel text is not null, a cancel
 * button. The listener gets the button pressed, the dialog and the button's which value.
 */
public class UpdateDialog {

    private final Context context;
    private final String title;
    private final String content;
    private final String confirmText;
    private final String cancelText;
    private UpdateDialogListener listener;

    public interface UpdateDialogListener {
        void onNegativeClick(View view, DialogInterface dialog, int which);

        void onPositiveClick(View view, DialogInterface dialog, int which);
    }

    /**
     * Pass a null cancelText for a prompt with only the confirm button that cannot be dismissed
     * with back.
     */
    public UpdateDialog(Context context, String title, String content, String confirmText, String cancelText) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public UpdateDialog setListener(UpdateDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * An empty or null title is left unset, so the dialog shows no title bar.
     */
    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(content);
        // Without a cancel button the prompt can only be confirmed (a forced update).
        builder.setCancelable(cancelText != null);
        // The listener is read at click time, so setListener after show still takes effect.
        builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is the positive button's id, so getButton(which) returns the button
                    // that was pressed.
                    listener.onPositiveClick(((AlertDialog) dialog).getButton(which), dialog, which);
                }
            }
        });
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        return builder.show();
    }
}
