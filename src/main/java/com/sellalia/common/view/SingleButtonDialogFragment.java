/*
 * A cancelable dialog with a title, a message and one OK button. Tapping OK passes the dialog
 * itself to OnButtonOkListener so the listener can dismiss it; this class never dismisses itself.
 * onCreateView sets up the window, inflates, binds views, then listeners, then data. The views
 * must be bound before bindListeners and bindData use them.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lz.zs.R;

public class SingleButtonDialogFragment extends DialogFragment implements View.OnClickListener {
    private Button okButton;
    private TextView titleText;
    private TextView contentText;
    private OnButtonOkListener listener;

    public static SingleButtonDialogFragment newInstance(String title, String content,OnButtonOkListener buttonOkListener) {
        return create(title,content,buttonOkListener);
    }

    private static SingleButtonDialogFragment create(String title, String content,OnButtonOkListener listener) {
        SingleButtonDialogFragment fragment = new SingleButtonDialogFragment();
        // Cancelable, so back presses or outside touches close it without calling the listener.
        fragment.setCancelable(true);
        // The listener is kept in a field, not in the argument Bundle, while title and content go
        // into the arguments.
        fragment.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putString("button_title", title);
        bundle.putString("button_content", content);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindow();
        View view = inflater.inflate(R.layout.multiple_single_button_content,container,false);
        bindViews(view);
        bindListeners();
        bindData();
        return view;
    }

    private void setupWindow() {
        // The catch covers getDialog() returning null when the fragment is not shown as a dialog.
        try {
            Dialog dialog = getDialog();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindData(){
        Bundle arguments = getArguments();
        String title = arguments.getString("button_title");
        String content = arguments.getString("button_content");
        titleText.setText(title);
        contentText.setText(content);
    }

    private void bindListeners() {
        okButton.setOnClickListener(this);
    }

    private void bindViews(View view){
        okButton = (Button)view.findViewById(R.id.button_ok);
        titleText = (TextView)view.findViewById(R.id.tView_title);
        contentText = (TextView)view.findViewById(R.id.tView_content);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_ok){
            if (listener != null){
                listener.onOkClick(this);
            }
        }
    }

    public interface OnButtonOkListener{
        void onOkClick(SingleButtonDialogFragment dialog);
    }
}
