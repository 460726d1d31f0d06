/*
 * Polls every 50 ms whether the process named by the pageName extra is in the foreground. Once it
 * is not, it posts a notification and a toast saying the app is running in the background, then
 * stops itself. Polling runs on the Timer thread, while the notification, toast and stopSelf are
 * posted to the main looper through mainHandler. onStart reads the className and pageName extras
 * on each start but creates the Timer only once per instance. className names the activity that a
 * tap on the notification opens.
 */
package com.sellalia.common.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lz.zs.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppStatusService extends Service {
	private String pageName;
	private String className;
	private Timer timer;
	
	Handler mainHandler = new Handler(Looper.getMainLooper());
	
	TimerTask checkTask = new TimerTask() {
		
		@Override
		public void run() {
			// If pageName is null, equals never matches, so the first tick already reports the app
			// as being in the background.
			if(!isAppInForeground()){
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						showBackgroundNotification();
						Toast.makeText(getApplicationContext(), String.format("%s,%s", getString(R.string.ql_app_name), "已经运行到后台"), Toast.LENGTH_SHORT).show();
						stopSelf();
					}
				});
				// Cancelling the timer ends the polling; the service then stops, so the next start
				// polls on a new instance.
				timer.cancel();
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Returns true only for a running process with foreground importance whose name equals
	 * pageName. A null process list counts as background.
	 */
	private boolean isAppInForeground() {
		 ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
		if (tasks != null) {
			for (RunningAppProcessInfo task : tasks) {
				if (task.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& task.processName.equals(pageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void showBackgroundNotification(){
		Intent intent = new Intent();
		try {
			// If className is missing or cannot be loaded, intent stays an empty Intent and is
			// still passed to PendingIntent.getActivity below.
			if (className != null) {
				intent = new Intent(this, Class.forName(className));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification = notification.setSmallIcon(R.mipmap.appicon)
		.setAutoCancel(true)
		.setContentTitle("提示")
				.setContentIntent(pIntent)
				.setContentText(String.format("%s,%s", getString(R.string.ql_app_name), "已经运行到后台"));
		// The notification id is fixed at 0, so each post replaces an earlier notification with id
		// 0 from this app.
		notificationManager.notify(0, notification.build());
	}

	@Override
	public void onDestroy() {
		// timer is set only once onStart has run, so the null check covers a destroy that comes
		// before any start.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Bundle bundle = null;
		try {
			if(intent != null){
				bundle = intent.getExtras();
			}
			if(bundle != null) {
				className = bundle.getString("className");
				pageName = bundle.getString("pageName");
			}
			// The null check keeps a later start from scheduling checkTask again on this instance.
			// The first tick runs 50 ms after the start.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(checkTask, 50, 50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
