/*
 * Drop-down list of eight options plus a cancel entry, where the option at the given position gets
 * one text color and the rest another. Tapping an option recolors the list and reports a fixed
 * flag and the option's position to the listener. It then clears the static instance and
 * dismisses. show makes the stored anchorView visible, and every dismissal hides it again through
 * the dismiss listener, so that view tracks the popup's visibility. create always builds a fresh
 * popup and stores it as the static instance.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;

public class TimePickerPopup extends PopupWindow implements View.OnClickListener {

    private Context context;
    Activity activity;
    private View contentView;
    /**
     * Shown in show and hidden on dismiss; it can differ from the view the popup drops down from.
     */
    View anchorView;
    private TextView timeView1, timeView2, timeView3, timeView4, timeView5, timeView6, timeView7, timeView8,cancelView;
    private int selectedIndex;
    OnTimeSelectedListener listener;

    private static TimePickerPopup instance;

    /**
     * Each call replaces the static instance with a new popup rather than reusing one.
     */
    public static TimePickerPopup create(Context context, Activity activity, OnTimeSelectedListener listener, int selectedIndex, View anchorView) {
        instance = new TimePickerPopup(context, activity, listener, selectedIndex, anchorView);
        return instance;
    }

    public TimePickerPopup(Context context, Activity activity, OnTimeSelectedListener listener, int selectedIndex, View anchorView) {

        this.context = context;
        this.activity = activity;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        this.anchorView = anchorView;

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.choictime_poupwindow, null);
        timeView1 = (TextView) contentView.findViewById(R.id.tv_time1);
        timeView2 = (TextView) contentView.findViewById(R.id.tv_time2);
        timeView3 = (TextView) contentView.findViewById(R.id.tv_time3);
        timeView4 = (TextView) contentView.findViewById(R.id.tv_time4);
        timeView5 = (TextView) contentView.findViewById(R.id.tv_time5);
        timeView6 = (TextView) contentView.findViewById(R.id.tv_time6);
        timeView7 = (TextView) contentView.findViewById(R.id.tv_time7);
        timeView8 = (TextView) contentView.findViewById(R.id.tv_time8);
        cancelView = (TextView) contentView.findViewById(R.id.tv_cancel);
        // One click handler serves all nine entries and tells them apart by view id.
        timeView1.setOnClickListener(this);
        timeView2.setOnClickListener(this);
        timeView3.setOnClickListener(this);
        timeView4.setOnClickListener(this);
        timeView5.setOnClickListener(this);
        timeView6.setOnClickListener(this);
        timeView7.setOnClickListener(this);
        timeView8.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Every option starts in the unselected color, and only positions 0 to 7 get the
        // highlight; any other selectedIndex leaves all eight unselected.
        resetTextColors();
        switch (selectedIndex) {
            case 0:
                timeView1.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 1:
                timeView2.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 2:
                timeView3.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 3:
                timeView4.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 4:
                timeView5.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 5:
                timeView6.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 6:
                timeView7.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                break;
            case 7:
                timeView8.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
            default:
                break;
        }

        // Full width and content height, focusable, the AnimTop animation, and a fully transparent
        // background (ARGB 0x00000000).
        setContentView(contentView);

        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimTop);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Runs on every dismissal, including the option and cancel taps below, and always hides
        // the stored anchorView rather than the view passed to show.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * anchor only positions the drop-down, while the stored anchorView is the view that becomes
     * visible.
     */
    public void show(View anchor) {
        anchorView.setVisibility(View.VISIBLE);

        showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        // Positions map to flags 0→4, 1→6, 2→7, 3→5, 4→1, 5→2, 6→3 and 7→12, so flag order differs
        // from list order. The listener is called without a null check and must be set.
        switch (v.getId()) {
            case R.id.tv_time1:
                resetTextColors();
                timeView1.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(4,0);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time2:
                resetTextColors();
                timeView2.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(6,1);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time3:
                resetTextColors();
                timeView3.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(7,2);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time4:
                resetTextColors();
                timeView4.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(5,3);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time5:
                resetTextColors();
                timeView5.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(1,4);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time6:
                resetTextColors();
                timeView6.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(2,5);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time7:
                resetTextColors();
                timeView7.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(3,6);
                instance = null;
                dismiss();
                break;
            case R.id.tv_time8:
                resetTextColors();
                timeView8.setTextColor(ContextCompat.getColor(context, R.color.ql_kline_2));
                listener.onTimeSelected(12,7);
                instance = null;
                dismiss();
                break;
            // Cancel closes the popup without calling the listener.
            case R.id.tv_cancel:
                instance = null;
                dismiss();
                break;
        }
    }

    /**
     * Resets only the eight options; the cancel entry keeps the color its layout gives it.
     */
    public void resetTextColors() {
        timeView1.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView2.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView3.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView4.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView5.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView6.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView7.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
        timeView8.setTextColor(ContextCompat.getColor(context, R.color.ql_more_list_bg));
    }

    public interface OnTimeSelectedListener{
        // flag: 所选周期类型, selectIndex: 所选项位置
        void onTimeSelected(int flag,int selectIndex);
    }
}
