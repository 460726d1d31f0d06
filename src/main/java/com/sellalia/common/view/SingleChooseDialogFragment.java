package com.sellalia.common.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shareholder accounts of the stock ("from_gp") or options ("from_qq") login; tapping
 * one hands it to the OnChooseListener and closes the dialog.
 */
public class SingleChooseDialogFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so a fragment recreated by the system has no listener, hence the
     * null check on click.
     */
    private OnChooseListener chooseListener;

    public interface OnChooseListener {
        void onChoose(AccountInfo.Shareholder shareholder);
    }

    public static Bundle createArguments(String from) {
        Bundle args = new Bundle();
        args.putString("from", from);
        return args;
    }

    public static SingleChooseDialogFragment newInstance(Bundle args, OnChooseListener listener) {
        SingleChooseDialogFragment fragment = new SingleChooseDialogFragment();
        fragment.setArguments(args);
        fragment.chooseListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is set, which is why it sits in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        QlMobileApp app = QlMobileApp.getInstance();
        // Any value other than "from_gp" selects the options account.
        AccountInfo account = "from_gp".equals(getArguments().getString("from")) ? app.gpAccountInfo : app.qqAccountInfo;
        // Copied so click positions keep matching the labels built from this list.
        final List<AccountInfo.Shareholder> shareholders = new ArrayList<>(account.shareholders);
        List<String> labels = new ArrayList<>();
        for (AccountInfo.Shareholder holder : shareholders) {
            labels.add(holder.name + (holder.isPrimary ? " 主账号" : ""));
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener gets the choice.
                dismiss();
                if (chooseListener != null) {
                    chooseListener.onChoose(shareholders.get(position));
                }
            }
        });
        return listView;
    }
}
