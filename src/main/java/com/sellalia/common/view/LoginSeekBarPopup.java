/*
 * Full-screen popup in which the user picks a number on a seek bar, shown in a label, and confirms
 * it to a listener. The constructor sets the bar's starting progress from one of two strings held
 * on the app object, chosen by accountType 0 or 1. Each progress change rewrites the label, and
 * onClick passes the trimmed label text to the listener before closing. A finger lifted above the
 * content panel also closes the popup.
 */
package com.sellalia.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;

@SuppressLint("ViewConstructor")
public class LoginSeekBarPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Package-private; while null, confirming only dismisses the popup.
	 */
	OnLoginConfirmListener listener = null;

	private View                  rootView;
	private TextView              loginOnView;
	private SeekBar               seekBar;
	private TextView    confirmView;
	private QlMobileApp app = QlMobileApp.getInstance();

	public interface OnLoginConfirmListener {
		public void onLoginConfirmed(String timeout);
	}

    public LoginSeekBarPopup(Activity activity, int accountType) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.ql_popupwin_login, null);
		loginOnView = (TextView) rootView.findViewById(R.id.tv_login_on);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_def);
		confirmView = (TextView) rootView.findViewById(R.id.tv_login_ok);
		confirmView.setOnClickListener(this);

		seekBar.setOnSeekBarChangeListener(this);

		// Any accountType other than 0 or 1, or an empty stored string, leaves the bar at the
		// layout's default progress; a stored string must hold an integer for parseInt.
		if (accountType == 0) {
			if (!TextUtils.isEmpty(app.ProgressTimeQQ)) {
				seekBar.setProgress(Integer.parseInt(app.ProgressTimeQQ));
			}
		} else if (accountType == 1) {
			if (!TextUtils.isEmpty(app.ProgressTimeGP)) {
				seekBar.setProgress(Integer.parseInt(app.ProgressTimeGP));
			}
		}

		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Returning true consumes every touch on the root, and only an ACTION_UP whose y lies
		// above the top of layout_content closes the popup.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int height = rootView.findViewById(R.id.layout_content).getTop();
				int y = (int) motionEvent.getY();
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
    }

    public void setListener(OnLoginConfirmListener l) {
        listener = l;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekbar_def: {
			// Progress at or below 5 shows as 5, so 3 shows 5 while 12 shows 12; the label never
			// shows less than 5 once a change has arrived.
			if(seekBar.getProgress() <= 5) {
				loginOnView.setText("5");
			} else {
				loginOnView.setText("" + String.valueOf(seekBar.getProgress()));
			}
			break;
		}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_ok:
                if (listener != null) {
                    // Sends the label text, not the raw progress, so the floor of 5 carries
                    // through to the listener.
                    listener.onLoginConfirmed(loginOnView.getText().toString().trim());
                }
                break;
            default:
                break;
        }
        dismiss();
	}
}
