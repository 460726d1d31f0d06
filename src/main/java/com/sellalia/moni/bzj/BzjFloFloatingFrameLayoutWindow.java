/*
 * A draggable floating button that follows the finger using raw screen coordinates, stays on
 * screen and no lower than where it was first laid out. On release it either snaps to the nearer
 * side edge or, if the touch counts as a tap, opens a dialog with a price field. Opening the
 * dialog creates the presenter once, asks it to calculate and hides the button with an animation;
 * dismissing the dialog animates the button back. The presenter reports results through
 * setBzjText, and the confirm button passes the typed price to it.
 */
package com.sellalia.moni.bzj;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.ScreenUtils;

/**
 * 浮动窗口
 */
public class BzjFloFloatingFrameLayoutWindow extends FrameLayout implements ResultDisplay {

    /**
     * Screen size and bar heights are read once in initView and then serve as the drag bounds.
     */
    private int screenWidth;
    private int screenHeight;

    private int halfScreenWidth;
    private int statusBarHeight;
    private int navigationBarHeight;
    /**
     * Raw position of the previous touch event; ACTION_MOVE moves the view by the delta from it
     * and then overwrites it, so each move is a small step.
     */
    private int downX;
    private int downY;
    /**
     * Raw position at ACTION_DOWN, left unchanged for the whole gesture so ACTION_UP can measure
     * total finger travel against the touch slop.
     */
    private int pressX;
    private int pressY;
    /**
     * Lowest Y the view may be dragged to, taken from the first layout, so the button can move up
     * but not below its starting place.
     */
    private float maxY;

    /**
     * Wall-clock time of ACTION_DOWN, used at ACTION_UP to tell a tap from a drag.
     */
    private long pressTime;

    private View contentView;
    private EditText priceEdit;
    private TextView bzjText;
    private AlertDialog dialog;

    /**
     * Created lazily on the first tap in showPopup; the confirm click relies on it, which holds
     * because the dialog and its button are only shown after that creation.
     */
    private BzjCalculatorPresenter presenter;

    public BzjFloFloatingFrameLayoutWindow(Context context) {
        super(context);
        initView(context);
    }

    public BzjFloFloatingFrameLayoutWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BzjFloFloatingFrameLayoutWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Captures the laid-out Y once; while getY() is still 0 the check repeats on each later
        // layout.
        if (maxY == 0) {
            maxY = getY();
        }
    }

    private void initView(Context context) {
        screenWidth = ScreenUtils.getScreenWidth(context);
        halfScreenWidth = screenWidth / 2;

        screenHeight = ScreenUtils.getScreenHeight(context);
        statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        navigationBarHeight = DensityUtils.getNavigationBarHeight(context);

        initDialog(context);
    }

    private void initDialog(Context context) {
        // Inflated with no parent because the dialog, not this view, hosts it.
        contentView = LayoutInflater.from(context).inflate(R.layout.trade_floating_pw_item, null, false);
        ImageView backImg = contentView.findViewById(R.id.iv_back);
        priceEdit = contentView.findViewById(R.id.et_price);
        Button calculateBtn = contentView.findViewById(R.id.btn_confirm);
        bzjText = contentView.findViewById(R.id.tv_bzj);

        backImg.setOnClickListener(clickListener);
        priceEdit.setOnClickListener(clickListener);
        calculateBtn.setOnClickListener(clickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog_transparent);
        builder.setView(contentView);
        // Not cancelable, so the back key and outside touches do not close it; in this class only
        // the back image dismisses it.
        builder.setCancelable(false);
        dialog = builder.create();
        // Each dismissal plays the animation that brings the floating button back, undoing the one
        // started in showPopup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startPopupAnimation(R.anim.bzj_alpha_popup_show);
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setWindowAnimations(R.style.bzj_scale_dialog_animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();
                //down后告诉父布局不要拦截ACTION_UP等后续触摸事件
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = rawX;
                downY = rawY;
                pressX = rawX;
                pressY = rawY;
                Log.e("down---->", "getX=" + getX() + "；screenWidthHalf=" + halfScreenWidth);
                break;

            case MotionEvent.ACTION_MOVE:
                // moveX and moveY are deltas since the previous event, so the new position is the
                // current one plus that step.
                int moveX = rawX - downX;
                int moveY = rawY - downY;
                float translationX = getX() + moveX;
                float translationY = getY() + moveY;

                //限制不可超出屏幕宽度
                if (translationX < 0) {
                    translationX = 0;
                } else if (translationX > screenWidth - getWidth()) {
                    translationX = screenWidth - getWidth();
                }

                //限制不可超出屏幕高度
                if (translationY < 0) {
                    translationY = 0;
                }
                // The bottom bound is the screen height less the status bar and the view's own
                // height.
                if (translationY > screenHeight - statusBarHeight - getHeight()){
                    translationY = screenHeight - statusBarHeight - getHeight();
                }

                // maxY is applied last and overrides the other bounds, so the view never goes
                // lower than its first laid-out Y.
                if (translationY >= maxY) {
                    translationY = maxY;
                }

                setX(translationX);
                setY(translationY);

                // Rebasing on the current point makes the next move relative to this one.
                downX = rawX;
                downY = rawY;

                Log.e("move---->", "getX=" + getX() + "；screenWidthHalf=" + halfScreenWidth
                        + "   statusHeight=" + statusBarHeight + " virtualHeight" + navigationBarHeight
                        + " screenHeight" + screenHeight + "  getHeight=" + getHeight() + " y" + translationY);

                break;
            case MotionEvent.ACTION_UP:
                Log.e("ACTION_UP---->", "getX=" + getX() + "；screenWidthHalf=" + halfScreenWidth);
                // A release within the tap timeout counts as a click and opens the popup instead
                // of snapping to an edge, even if the finger moved; so does a longer one within
                // the long-press timeout if the finger stayed within the touch slop.
                long held = System.currentTimeMillis() - pressTime;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (held <= ViewConfiguration.getTapTimeout() || held <= ViewConfiguration.getLongPressTimeout()
                        && Math.abs(rawX - pressX) <= slop && Math.abs(rawY - pressY) <= slop) {
                    showPopup();
                    break;
                }
                // The side is chosen by where the finger is lifted, not by the view's position:
                // rawX 600 on a 1080-wide screen (half 540) snaps right.
                float moveLength;
                //判断是放在右侧还是左侧
                if (rawX >= halfScreenWidth) {
                    //放在右侧
                    moveLength = screenWidth - getWidth() - getX();
                    // xBy moves by the remaining gap to the right edge: X 700, width 120 and
                    // screen 1080 give a move of 260.
                    animate().setInterpolator(new DecelerateInterpolator())
                            .setDuration(500)
                            .xBy(moveLength)
                            .start();
                } else {
                    //放在左侧
                    moveLength = 0;
                    // Animates the x property from the current position to 0, the left edge.
                    ObjectAnimator mAnimator = ObjectAnimator.ofFloat(this, "x", getX(), moveLength);
                    mAnimator.setInterpolator(new DecelerateInterpolator());
                    mAnimator.setDuration(500);
                    mAnimator.start();
                }
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    private void showPopup() {
        // A second tap while the dialog is open neither recalculates nor restarts the animation.
        if (!dialog.isShowing()) {
            if (presenter == null) {
                presenter = new BzjCalculatorPresenter(this);
            }
            // Each opening asks the presenter for a fresh result, which comes back through
            // setBzjText.
            presenter.requestCalculate();

            dialog.show();
            // Hides the floating button while the dialog is up.
            startPopupAnimation(R.anim.bzj_alpha_popup_hide);
        }
        Log.i("insen", "我被点击了");
    }

    /**
     * Forces the soft keyboard for the given view; does nothing if the input service is
     * unavailable.
     */
    public void showSoftInput(View view) {
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Shared by the three dialog views and dispatched on view id; clicks on any other id are
     * ignored.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back:
                    dialog.dismiss();
                    break;
                case R.id.et_price:
                    showSoftInput(priceEdit);
                    break;
                case R.id.btn_confirm:
                    // Passes the raw text, which may be empty, to the presenter.
                    presenter.calculate(priceEdit.getText().toString());
                    break;
            }
        }
    };

    private void startPopupAnimation(int animResId) {
        Animation popupAnim = AnimationUtils.loadAnimation(getContext(), animResId);
        // Fill-after keeps the view in the animation's final state instead of snapping back, so
        // the hidden state lasts until the dismiss animation replaces it.
        popupAnim.setFillAfter(true);

        BzjFloFloatingFrameLayoutWindow.this.startAnimation(popupAnim);
    }

    @Override
    public void setBzjText(String content) {
        // Null or empty content is ignored so the previous text stays visible.
        if (!TextUtils.isEmpty(content)) {
            bzjText.setText(content);
        }
    }
}
