/*
 * Installs one lazily created handler as the process-wide default for uncaught exceptions; after
 * init, an uncaught throwable on any thread makes the app exit through the application object.
 */
package com.sellalia.utils;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;

import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private Properties crashInfo = new Properties();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// The handler installed before is kept; calling init twice would make it refer to this
		// handler itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this); // 设置该类为默认的异常处理器
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		QlMobileApp.getInstance().ExitApp();
	}

}
