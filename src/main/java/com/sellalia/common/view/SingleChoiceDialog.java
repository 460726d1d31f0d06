/*
 * Shows a titled list of strings with a radio icon marking one entry, and reports the chosen entry
 * when the confirm button is pressed. setItems and setTitle store values that onCreate reads when
 * the dialog is first shown, so both should be called before show. Clicking a row updates
 * selectedIndex and selectedItem and redraws the icons. Confirm dismisses the dialog, then passes
 * the item and its index to OnConfirmListener.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;

import java.util.List;

/**
 * 说明：单选列表dialog
 */
public class SingleChoiceDialog extends Dialog implements View.OnClickListener {


    private Context context;

    private TypedListAdapter<String> adapter = null;
    private TextView titleView;
    private ListView listView;
    private View dividerLine;
    private Button confirmButton;

    private OnConfirmListener listener;
    private List<String> items;
    private int selectedIndex;
    private String selectedItem;
    private String title;

    public SingleChoiceDialog(Context context) {
        super(context);
        // A window feature must be requested before content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_dialog_singlechoice);
        initViews();
        titleView.setText(title);
        // A null or empty title hides the title view.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        adapter = new TypedListAdapter<String>(context, R.layout.ql_dialog_singlechoise_itme) {
            @Override
            protected void bindViewHolder(AdapterViewHolder viewHolder, String item) {
                // Only the row at selectedIndex gets the "on" radio icon, so changing
                // selectedIndex and notifying the adapter moves the mark.
                if (selectedIndex == viewHolder.getPosition()) {
                    viewHolder.setImageResource(R.id.iv_choise, R.mipmap.ql_btn_radio_on_pressed);
                } else {
                    viewHolder.setImageResource(R.id.iv_choise, R.mipmap.ql_btn_radio_off_pressed);
                }

                viewHolder.setText(R.id.tv_msg, item);
            }
        };
        listView.setAdapter(adapter);
        adapter.addItems(items);
        // Scrolls the list so the default entry is in view when the dialog opens.
        listView.setSelection(selectedIndex);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
                selectedItem = items.get(i);
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_chose);
        dividerLine = findViewById(R.id.divider_line);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener set through setItems is called with no null check, so setItems must have
        // run before the button is pressed.
        dismiss();
        listener.onItemConfirmed(selectedItem, selectedIndex);
    }

    public void setItems(List<String> items, int defaultIndex, OnConfirmListener listener) {
        this.selectedIndex = defaultIndex;
        // defaultIndex must be a valid index into items, since items.get throws otherwise; e.g. a
        // three-item list accepts 0 to 2.
        this.selectedItem = items.get(defaultIndex);
        this.items = items;
        this.listener = listener;
    }

    public void setTitle(String title) {
        // Read only in onCreate, so a title set after the dialog was first shown does not appear.
        this.title = title;
    }

    /**
     * dialog提交按钮监听事件
     */
    public interface OnConfirmListener {

        void onItemConfirmed(String item, int position);

    }
}
