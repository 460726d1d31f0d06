// Stand-in for FlycoDialog's com.flyco.dialog.widget.base.BaseDialog (not served by Maven
// Central): a dialog without a frame whose content may animate in and out and whose size may be
// a share of the screen.
package com.flyco.dialog.widget.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.flyco.animation.BaseAnimatorSet;

public abstract class BaseDialog extends Dialog {

    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;
    private float widthScale = 1f;
    private float heightScale;
    private boolean dismissing;
    private View content;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The dialog's content; shown in a window widthScale of the screen wide. */
    public abstract View onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = onCreateView();
        setContentView(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        window.setLayout((int) (metrics.widthPixels * widthScale),
                heightScale > 0 ? (int) (metrics.heightPixels * heightScale) : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dismissing = false;
        if (showAnim != null) {
            showAnim.playOn(content, null);
        }
    }

    @Override
    public void dismiss() {
        if (dismissAnim == null || dismissing || !isShowing()) {
            super.dismiss();
            return;
        }
        dismissing = true;
        dismissAnim.playOn(content, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BaseDialog.super.dismiss();
            }
        });
    }

    public BaseDialog showAnim(BaseAnimatorSet showAnim) {
        this.showAnim = showAnim;
        return this;
    }

    public BaseDialog dismissAnim(BaseAnimatorSet dismissAnim) {
        this.dismissAnim = dismissAnim;
        return this;
    }

    /** Width as a share of the screen's, 1 for the full width. */
    public BaseDialog widthScale(float widthScale) {
        this.widthScale = widthScale;
        return this;
    }

    /** Height as a share of the screen's; 0 wraps the content. */
    public BaseDialog heightScale(float heightScale) {
        this.heightScale = heightScale;
        return this;
    }
}
