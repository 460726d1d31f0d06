package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.app.IClickCallBack;

import java.util.List;

/**
 * 提示框: 标题, 内容 (或多行内容), 确定按钮, 以及非单按钮时的取消按钮.
 * 只给标题而内容为空时, 标题作为提示内容显示.
 */
public class DialogUtils extends Dialog {

    private final Button btnYes;
    private IClickCallBack callBack;

    /**
     * @param title    标题
     * @param content  内容
     * @param lines    多行内容, 不为 null 时代替 content
     * @param isSingle true 只有确定按钮, false 还有取消按钮
     */
    public DialogUtils(Context context, String title, String content, List<String> lines, boolean isSingle) {
        super(context);
        // The platform title bar is removed because the title is drawn as a view below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = DensityUtils.dp2px(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        // A title with no content and no lines is shown as the message text, not as a header.
        // Non-null lines, even empty ones, keep the title as a header.
        boolean onlyTitle = TextUtils.isEmpty(content) && lines == null;
        if (!onlyTitle && !TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
        }

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, pad / 2, 0, pad / 2);
        // When lines is non-null, content is ignored entirely.
        if (lines != null) {
            for (String line : lines) {
                body.addView(textView(context, line));
            }
        } else {
            body.addView(textView(context, onlyTitle ? title : content));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        // Zero height with weight 1 lets long text scroll while the buttons below stay visible.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Cancel is added before OK, so with END gravity OK is the rightmost button.
        if (!isSingle) {
            Button btnNo = new Button(context);
            btnNo.setText(android.R.string.cancel);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback, so the callback can show
                    // another dialog.
                    dismiss();
                    if (callBack != null) {
                        callBack.onClickCancel();
                    }
                }
            });
            buttons.addView(btnNo);
        }
        btnYes = new Button(context);
        btnYes.setText(android.R.string.ok);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callBack != null) {
                    callBack.onClickOk();
                }
            }
        });
        buttons.addView(btnYes);
        root.addView(buttons);

        setContentView(root);
    }

    private static TextView textView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        return view;
    }

    /**
     * 按钮的点击回调: 按钮先关闭提示框, 再回调
     */
    public void setonClick(IClickCallBack callBack) {
        // Set this before the user can press a button. Without a callback the buttons only
        // dismiss.
        this.callBack = callBack;
    }

    /**
     * btnYes always exists, so this works for both single-button and two-button dialogs.
     */
    public void setBtnYesTitle(String title) {
        btnYes.setText(title);
    }
}
