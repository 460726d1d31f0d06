/*
 * Shows a titled dialog whose OK button reports through IClickCallBack only after the user has
 * ticked the required agreement boxes. newInstance packs the title, body and policy text into the
 * arguments bundle and keeps the callback in a field. onCreateView then styles the window, binds
 * the views, attaches listeners and fills in the text, in that order. onCheckedChanged keeps the
 * agreed flag and the OK text colour in step with the boxes, and onClick checks that flag before
 * calling onClickOk; when signing is off it also checks a tag on the policy box. Whether a second,
 * e-signature box is required comes from the app's account info, unless the title switches it off.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.lianxun.sdx.LianXunWebViewActivity;

public class LianXunMultipleContentDialogFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView titleView;
    private TextView contentView;
    private CheckBox policyCheckBox;
    private CheckBox electricBookCheckBox;
    private Button okButton;
    private Button cancelButton;
    private IClickCallBack callback;
    /**
     * Set only by onCheckedChanged; onClick calls onClickOk only while it is true.
     */
    private boolean agreed = false;
    /**
     * Read from the app singleton when the fragment is constructed, so it reflects the account at
     * creation time. fillContent may force it to false, and both listeners branch on it.
     */
    private boolean signEnabled = QlMobileApp.getInstance().qqAccountInfo.basicInfo.signEnabled;

    public static LianXunMultipleContentDialogFragment newInstance(String title, String content, String policyContent, IClickCallBack callback){
        return buildFragment(title, content, policyContent, callback);
    }

    private static LianXunMultipleContentDialogFragment buildFragment(String title, String content, String policyContent, IClickCallBack callback) {
        LianXunMultipleContentDialogFragment fragment = new LianXunMultipleContentDialogFragment();
        fragment.setCancelable(true);
        // The callback lives only in a field, not in the arguments, so a fragment the system
        // recreates has a null callback; every callback use in onClick checks for null first.
        fragment.callback = callback;

        Bundle bundle = new Bundle();
        bundle.putString("button_title", title);
        bundle.putString("button_content", content);
        bundle.putString("policy_content", policyContent);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first because requestWindowFeature must be called before the dialog's content is
        // set; the later steps depend on bindViews having filled the view fields.
        setupWindow();
        View view = inflater.inflate(R.layout.lianxun_multiple_content, container, false);
        bindViews(view);
        setListeners();
        fillContent();
        return view;
    }

    private void setupWindow(){
        // getDialog() is null when the fragment is not shown as a dialog, and the catch lets the
        // view still be built in that case.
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
        String policyContent = bundle.getString("policy_content");

        if (!TextUtils.isEmpty(buttonTitle)) {
            //a confirmation document title turns off the e-signature agreement
            if (buttonTitle.contains("确认书")) {
                // Clearing the flag here also switches both listeners to the single-box path,
                // because nothing else in the class sets it back.
                signEnabled = false;
                electricBookCheckBox.setVisibility(View.GONE);
            }
        }

        titleView.setText(buttonTitle);
        contentView.setText(buttonContent);
        policyCheckBox.setText(policyContent);
        // The tag records the policy box state as Integer 0 or 1, and onClick compares its string
        // form with "1". Ticking the box sets tag 1, which is what lets OK through when signing is
        // off.
        policyCheckBox.setTag(Integer.valueOf(0));

        if (signEnabled) {
            // The agreement name is wrapped in a blue font tag, so Html.fromHtml renders it as a
            // coloured span inside the checkbox label.
            electricBookCheckBox.setText(Html.fromHtml("本人已阅读并同意签署" + "<font color=\"#0000FF\">" + "《电子签名约定书》" + "</font>"));
            electricBookCheckBox.setVisibility(View.VISIBLE);
        } else {
            electricBookCheckBox.setVisibility(View.GONE);
        }
    }

    private void setListeners(){
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        policyCheckBox.setOnCheckedChangeListener(this);
        electricBookCheckBox.setOnCheckedChangeListener(this);
    }

    private void bindViews(View view) {
        okButton = (Button) view.findViewById(R.id.button_ok);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        titleView = (TextView) view.findViewById(R.id.tView_title);
        contentView = (TextView) view.findViewById(R.id.tView_content);
        policyCheckBox = (CheckBox) view.findViewById(R.id.cbox_policy);
        electricBookCheckBox = (CheckBox) view.findViewById(R.id.cbox_electric_book);
    }

    @Override
    public void onClick(View view) {
        // Neither button dismisses the dialog here; running the callback is the only effect.
        switch (view.getId()){
            case R.id.button_ok:
                // With signing on, agreed means both boxes are ticked. With signing off, both the
                // tag and agreed must show the policy box ticked; for example, ticking it sets tag
                // 1 and agreed true.
                if (signEnabled) {
                    if(null != callback && agreed){
                        callback.onClickOk();
                    }
                } else {
                    if("1".equals(policyCheckBox.getTag().toString())){
                        if(null != callback && agreed){
                            callback.onClickOk();
                        }
                    }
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
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (signEnabled) {
            // Both boxes are checked on every change, so unticking either one clears agreed and
            // turns OK grey.
            if (policyCheckBox.isChecked() && electricBookCheckBox.isChecked()) {
                agreed = true;
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_policy));
            } else {
                agreed = false;
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
            }

            // Only ticking the e-signature box opens the agreement page; unticking it does not.
            if (compoundButton.equals(electricBookCheckBox) && isChecked) {
                startActivity(new Intent(getActivity(), LianXunWebViewActivity.class));
            }
        } else {
            // With signing off the e-signature box is hidden, so the policy box is the only one
            // the user can change, and agreed follows its state.
            agreed = isChecked;
            if(policyCheckBox.isChecked()){
                policyCheckBox.setTag(Integer.valueOf(1));
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_policy));
            }else{
                policyCheckBox.setTag(Integer.valueOf(0));
                okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
            }
        }
    }
}
