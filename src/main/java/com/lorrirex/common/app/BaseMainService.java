/*
 * Base service that registers receivers with the application's broadcast permission. Its final
 * onDestroy runs the subclass hooks around super.onDestroy, then disposes the database, stops the
 * logger and kills the process, which BaseApplication.exit relies on.
 */
package com.lorrirex.common.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrirex.common.log.Logger;

public abstract class BaseMainService extends Service {
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		BaseApplication app = (BaseApplication) getApplication();
		String permission = app.getBroadcastPermission();
		return super.registerReceiver(receiver, filter, permission, null);
	}

	/**
	 * Final, so subclasses use the two hooks and cannot drop the kill.
	 */
	@Override
	public final void onDestroy() {
		onBeforeDestroy();

		super.onDestroy();

		onAfterDestory();

		((BaseApplication) getApplication()).disposeDatabase();
		Logger.stop();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onBeforeDestroy() {
	}

	public void onAfterDestory() {
	}
}
