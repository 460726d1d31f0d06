/*
 * Shows a titled dialog with OK and Cancel buttons and forwards the choice to an IClickCallBack.
 * newInstance stores the title and body in the arguments bundle and the callback in a field.
 * onCreateView styles the window, binds the views, attaches listeners and fills in the text from
 * the bundle, in that order. A click on either button runs the matching callback and then closes
 * the dialog.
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
import com.sellalia.common.app.IClickCallBack;

public class MultipleContentDialogFragment extends DialogFragment implements View.OnClickListener{

    private TextView titleView;
    private TextView contentView;
    private Button okButton;
    private Button cancelButton;
    /**
     * Held only in a field, so it is null after the system recreates the fragment; onClick checks
     * for null before each call.
     */
    private IClickCallBack callback;

    public static MultipleContentDialogFragment newInstance(String title, String content, IClickCallBack callback){
       return buildFragment(title, content, callback);
    }

    private static MultipleContentDialogFragment buildFragment(String title, String content, IClickCallBack callback) {
        MultipleContentDialogFragment fragment = new MultipleContentDialogFragment();
        fragment.callback = callback;

        Bundle bundle = new Bundle();
        bundle.putString("button_title", title);
        bundle.putString("button_content", content);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before the content is set, because requestWindowFeature is rejected
        // afterwards. It is wrapped in try/catch because getDialog() is null when the fragment is
        // not shown as a dialog.
        setupWindow();
        View view = inflater.inflate(R.layout.multiple_content, container, false);
        bindViews(view);
        setListeners();
        fillContent();
        return view;
    }

    private void setupWindow(){
        try {
            Dialog dialog = getDialog();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getDialog().getWindow();
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void fillContent(){
        Bundle bundle = getArguments();
        String buttonTitle = bundle.getString("button_title");
        String buttonContent = bundle.getString("button_content");
        titleView.setText(buttonTitle);
        contentView.setText(buttonContent);
    }

    private void setListeners(){
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void bindViews(View view) {
        okButton = (Button) view.findViewById(R.id.button_ok);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        titleView = (TextView) view.findViewById(R.id.tView_title);
        contentView = (TextView) view.findViewById(R.id.tView_content);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_ok:
                if(null != callback){
                        callback.onClickOk();
                }
                break;
            case R.id.button_cancel:
                if(null != callback){
                        callback.onClickCancel();
                }
                break;
            default:
                break;
        }
        // Runs after either callback, so the dialog closes on OK and Cancel alike, even when the
        // callback is null.
        this.dismiss();
    }
}
