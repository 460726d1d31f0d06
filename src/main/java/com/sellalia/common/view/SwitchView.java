package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob (green with the knob right when on,
 * grey with the knob left when off). A click asks the SwitchStateListener to open or close it;
 * the listener decides and calls setOpened. Without a listener a click toggles it directly.
 */
public class SwitchView extends View {

    public interface SwitchStateListener {
        void onOpened(View view);

        void onClosed(View view);
    }

    private boolean opened;
    private SwitchStateListener stateListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click flips the state itself. With one, the switch
                // changes only when the listener calls setOpened, so a listener that ignores the
                // call leaves it as it was.
                if (stateListener == null) {
                    setOpened(!opened);
                } else if (opened) {
                    stateListener.onClosed(SwitchView.this);
                } else {
                    stateListener.onOpened(SwitchView.this);
                }
            }
        });
    }

    public void setOnStateChangedListener(SwitchStateListener listener) {
        stateListener = listener;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 x 30 dp (104 x 60 px at density 2). resolveSize keeps that within an AT_MOST
        // limit and gives way to an EXACTLY size.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // A corner radius of half the height makes both ends of the track semicircles. The knob, 3
        // px smaller, sits centred in whichever end it is at.
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(opened ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xCC, 0xCC, 0xCC));
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // The knob's centre is one radius in from the right edge when opened and from the left
        // edge when closed.
        float knobX = opened ? getWidth() - radius : radius;
        canvas.drawCircle(knobX, radius, radius - 3, paint);
    }
}
