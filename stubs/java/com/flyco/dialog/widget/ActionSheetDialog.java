// Stand-in for FlycoDialog's com.flyco.dialog.widget.ActionSheetDialog (not served by Maven
// Central): a sheet at the bottom of the screen with an optional title, a list of entries and a
// cancel button. Sizes are in dp, text sizes in sp.
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;

public class ActionSheetDialog extends BaseDialog {

    private final ArrayList<DialogMenuItem> items = new ArrayList<>();
    private BaseAdapter adapter;
    private OnOperItemClickL onOperItemClickL;

    private String title = "";
    private int titleBgColor = Color.WHITE;
    private float titleHeight = 48;
    private int titleTextColor = Color.GRAY;
    private float titleTextSize = 15;
    private boolean isTitleShow = true;
    private int lvBgColor = Color.WHITE;
    private float cornerRadius = 5;
    private int dividerColor = Color.LTGRAY;
    private float dividerHeight = 0.8f;
    private int itemPressColor = Color.parseColor("#FFDDDDDD");
    private int itemTextColor = Color.parseColor("#FF2A7BE4");
    private float itemTextSize = 17;
    private float itemHeight = 48;
    private LayoutAnimationController layoutAnimation;
    private String cancelText = "取消";
    private int cancelTextColor = Color.parseColor("#FF2A7BE4");
    private float cancelTextSize = 17;

    /** animateView: a view of the screen behind that the library may animate; kept still here. */
    public ActionSheetDialog(Context context, String[] items, View animateView) {
        super(context);
        for (String item : items) {
            this.items.add(new DialogMenuItem(item, 0));
        }
    }

    public ActionSheetDialog(Context context, ArrayList<DialogMenuItem> items, View animateView) {
        super(context);
        this.items.addAll(items);
    }

    public ActionSheetDialog(Context context, BaseAdapter adapter, View animateView) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public View onCreateView() {
        getWindow().setGravity(Gravity.BOTTOM);
        Context context = getContext();
        int margin = dp(10);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(rounded(lvBgColor));
        if (isTitleShow) {
            TextView titleView = text(title, titleTextColor, titleTextSize, titleHeight);
            titleView.setBackground(rounded(titleBgColor));
            sheet.addView(titleView);
            View divider = new View(context);
            divider.setBackgroundColor(dividerColor);
            sheet.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(dividerHeight)));
        }
        ListView listView = new ListView(context);
        listView.setDivider(new ColorDrawable(dividerColor));
        listView.setDividerHeight(Math.max(1, dp(dividerHeight)));
        listView.setSelector(new ColorDrawable(itemPressColor));
        listView.setLayoutAnimation(layoutAnimation);
        listView.setAdapter(adapter != null ? adapter : new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onOperItemClickL != null) {
                    onOperItemClickL.onOperItemClick(parent, view, position, id);
                }
            }
        });
        sheet.addView(listView);
        root.addView(sheet);

        TextView cancelView = text(cancelText, cancelTextColor, cancelTextSize, itemHeight);
        cancelView.setBackground(rounded(lvBgColor));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = margin;
        root.addView(cancelView, cancelParams);
        return root;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DialogMenuItem item = items.get(position);
            TextView view = text(item.operName, itemTextColor, itemTextSize, itemHeight);
            view.setCompoundDrawablesWithIntrinsicBounds(item.resId, 0, 0, 0);
            return view;
        }
    }

    private TextView text(String text, int color, float sizeSp, float heightDp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(heightDp));
        return view;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(cornerRadius));
        return drawable;
    }

    private int dp(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnOperItemClickL(OnOperItemClickL onOperItemClickL) {
        this.onOperItemClickL = onOperItemClickL;
    }

    public ActionSheetDialog title(String title) {
        this.title = title;
        return this;
    }

    public ActionSheetDialog titleBgColor(int titleBgColor) {
        this.titleBgColor = titleBgColor;
        return this;
    }

    public ActionSheetDialog titleHeight(float titleHeight) {
        this.titleHeight = titleHeight;
        return this;
    }

    public ActionSheetDialog titleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
        return this;
    }

    public ActionSheetDialog titleTextSize_SP(float titleTextSize) {
        this.titleTextSize = titleTextSize;
        return this;
    }

    public ActionSheetDialog isTitleShow(boolean isTitleShow) {
        this.isTitleShow = isTitleShow;
        return this;
    }

    public ActionSheetDialog lvBgColor(int lvBgColor) {
        this.lvBgColor = lvBgColor;
        return this;
    }

    public ActionSheetDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public ActionSheetDialog dividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        return this;
    }

    public ActionSheetDialog dividerHeight(float dividerHeight) {
        this.dividerHeight = dividerHeight;
        return this;
    }

    public ActionSheetDialog itemPressColor(int itemPressColor) {
        this.itemPressColor = itemPressColor;
        return this;
    }

    public ActionSheetDialog itemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
        return this;
    }

    public ActionSheetDialog itemTextSize(float itemTextSize) {
        this.itemTextSize = itemTextSize;
        return this;
    }

    public ActionSheetDialog itemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
        return this;
    }

    public ActionSheetDialog layoutAnimation(LayoutAnimationController layoutAnimation) {
        this.layoutAnimation = layoutAnimation;
        return this;
    }

    public ActionSheetDialog cancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ActionSheetDialog cancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
        return this;
    }

    public ActionSheetDialog cancelTextSize(float cancelTextSize) {
        this.cancelTextSize = cancelTextSize;
        return this;
    }
}
