/*
 * Compound view that shows the current choice in a text field and, when tapped, drops a popup list
 * of strings below itself. The main area toggles the popup: showPopup builds and shows a new
 * window, and dismissPopup closes it and clears the field. Picking an item copies its string into
 * the text field and closes the popup. setDataList replaces the items in the adapter that every
 * popup shares.
 */
package com.sellalia.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;

import java.util.List;

public class QLDropDownListView extends LinearLayout {


    private TextView selectedText;

    /**
     * Set by showPopup and cleared by dismissPopup; the tap toggle treats null as closed.
     */
    private PopupWindow popupWindow = null;

    private TypedListAdapter<String> adapter;

    /**
     * Only the XML-inflation constructor exists, so the view is meant to be declared in layouts.
     */
    public QLDropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as its parent and attached, so its children become
        // this view's children.
        View view = inflater.inflate(R.layout.ql_view_dropdownlistview, this, true);
        selectedText = (TextView) view.findViewById(R.id.tv_loginWay);
        // The adapter is created in the constructor path, before any caller can reach setDataList.
        createAdapter();
        view.findViewById(R.id.rl_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow == null) {
                    showPopup();
                } else {
                    dismissPopup();
                }
            }
        });
    }

    private void createAdapter() {
        adapter = new TypedListAdapter<String>(getContext(), R.layout.ql_item_listview_textview) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, String data) {
                holder.setText(R.id.tv_label, data);
            }
        };
    }

    //弹出下拉框
    private void showPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each opening inflates a new popup layout but reuses the same adapter, so items set
        // earlier stay listed.
        View view = inflater.inflate(R.layout.ql_view_dropdownlist_popupwindow, null, false);
        ListView lv = (ListView) view.findViewById(R.id.listView);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
        // The popup is as wide as its parent allows and only as tall as its list.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.bg_gray));
        // Touches outside the popup are allowed to dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(QLDropDownListView.this);
    }

    //取消下拉窗
    private void dismissPopup() {
        popupWindow.dismiss();
        popupWindow = null;
    }

    //点击下拉项
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is cast to CharSequence, which holds because the adapter is typed to
            // String.
            selectedText.setText((CharSequence) adapter.getItem(position));
            dismissPopup();
        }
    };

    public void setDataList(List<String> dataList) {
        // The adapter is never null once the constructor has run, so this always replaces the
        // items in the adapter that any later popup will show.
        if (adapter != null) {
            adapter.replaceItems(dataList);
        }
    }

}
