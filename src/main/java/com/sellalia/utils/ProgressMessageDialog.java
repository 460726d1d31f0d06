/*
 * Shows a stored text message in an untitled, themed dialog; the constructor keeps the text, and
 * onCreate inflates the layout and puts the text into a scrollable view.
 */
package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.lz.zs.R;

public class ProgressMessageDialog extends Dialog {
    private TextView messageView;
    private String message;

    public ProgressMessageDialog(Context context, String message) {
        super(context, R.style.MyDialogStyle);
        // This must come before setContentView in onCreate, since window features can't be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_progressdialog);
        messageView = (TextView) findViewById(R.id.tv_progress_message);
        // Lets long text scroll inside the view.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        messageView.setText(message);
    }

    @Override
    protected void onStop() {
    }


}
