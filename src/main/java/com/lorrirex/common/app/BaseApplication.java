/*
 * Base application class that picks a broadcast permission from the device type and applies it to
 * every receiver registered through it. It also tracks live activities and installs a process-wide
 * crash handler that logs, may show a toast, and then exits. exit() finishes the tracked
 * activities, runs the onBeforeExit hook, stops file tasks and the optional services, and kills
 * the process itself unless a stopped main service will do so. Subclasses supply the device type,
 * name, icon, the SQLite creator and updater, and may supply service classes and crash messages.
 */
package com.lorrirex.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.enums.DeviceType;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.gcm.BaseMessageService;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.mobile.MobileUtil;
import com.lorrirex.common.sql.DatabaseHelper;
import com.lorrirex.common.sql.SQLiteCreator;
import com.lorrirex.common.sql.SQLiteHelper;
import com.lorrirex.common.sql.SQLiteUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseApplication extends Application {
	/**
	 * Marker passed to exit() so that the process is killed here even when the main service was
	 * stopped; it is compared case-insensitively.
	 */
	private static final String FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD = "FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD";
	private static final String TAG = "BaseApplication";
	/**
	 * Milliseconds the crash toast stays up before exit() runs.
	 */
	private static final int WAIT_TIME_BEFORE_UNEXPECTED_QUIT = 2000;
	private volatile Activity mCurrentActivity = null;
	/**
	 * A copy-on-write set lets activities be added and removed from any thread while a snapshot is
	 * iterated; adding an activity twice keeps one entry.
	 */
	private CopyOnWriteArraySet<Activity> mActivitySet = new CopyOnWriteArraySet<Activity>();
	private volatile boolean mIsBackground = false;
	private boolean mNeedNotificationToBack = true;
	private boolean mShowUncaughtMessage = false;
	private String mUserId, mUserText;
	private String mBroadcastPermission;
	/**
	 * Looper of the thread that shows the crash toast; the toast thread sets it, and the timer
	 * thread quits it and clears it.
	 */
	private Looper mLooper;

	public abstract DeviceType getDeviceType();

	public abstract String getName();

	public abstract int getIcon();

	public abstract SQLiteCreator getSQLiteCreator();

	public abstract SQLiteUpdater getSQLiteUpdater();

	/**
	 * Returning null means onCreate starts no message service and exit() stops none.
	 */
	public Class<? extends BaseMessageService> getMessageServiceClass() {
		return null;
	}

	/**
	 * Returning null leaves serviceStoped false in exit(), so exit() always kills the process
	 * itself.
	 */
	public Class<? extends BaseMainService> getMainServiceClass() {
		return null;
	}

	public Class<?> getAuthenticationClass() {
		return null;
	}

	/**
	 * Returning null makes a crash exit at once, with no toast.
	 */
	protected String getUncaughtMessage() {
		return null;
	}

	/**
	 * Consulted only when getUncaughtMessage() is non-null; a non-null value replaces that message
	 * for an OutOfMemoryError.
	 */
	protected String getOutOfMemoryMessage() {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Chosen once per process; every device type other than Android_Phone gets the pad
		// permission.
		if (getDeviceType() == DeviceType.Android_Phone)
			mBroadcastPermission = "com.lorrirex.permission.PHONE_BROADCAST";
		else
			mBroadcastPermission = "com.lorrirex.permission.PAD_BROADCAST";

		Logger.start(this, "Application.Logger");
		// Runs on the crashing thread. If the handling itself throws, exit() is called directly,
		// with the UI flag when the main thread crashed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					BaseApplication.this.uncaughtException(thread, ex);
				} catch (Exception e) {
					Logger.e(TAG, "Failed to execute 'uncaughtException'.", e);
					exit(thread == Looper.getMainLooper().getThread() ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
				}
			}
		});

		DataManager dataManager = DataManager.getInstance();
		dataManager.setDeviceToken(MobileUtil.getDeviceId(this));

		// The message service starts only when a user id has already been persisted in
		// ServiceConfig.
		if (getMessageServiceClass() != null && ServiceConfig.getInstance(this).getUserId() != null)
			startService(new Intent(this, getMessageServiceClass()));
	}

	/**
	 * Receivers registered this way only get broadcasts from senders that hold
	 * mBroadcastPermission; BaseMainService does the same.
	 */
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(receiver, filter, mBroadcastPermission, null);
	}

	public String getBroadcastPermission() {
		return mBroadcastPermission;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.mCurrentActivity = currentActivity;
	}

	public void addActivity(Activity activity) {
		if (activity == null)
			return;

		mActivitySet.add(activity);
	}

	public boolean removeActivity(Activity activity) {
		if (activity == null)
			return false;

		return mActivitySet.remove(activity);
	}

	public final void finishAllActivities() {
		List<Activity> list;
		// The loop works on a snapshot, so removeActivity() changes the live set and not the list
		// being iterated.
		synchronized (mActivitySet) {
			list = new ArrayList<Activity>(mActivitySet);
		}

		for (Activity activity : list) {
			removeActivity(activity);
			activity.finish();
		}
		this.mCurrentActivity = null;
	}

	public final void finishAllNonCurrentActivities() {
		List<Activity> list;
		synchronized (mActivitySet) {
			list = new ArrayList<Activity>(mActivitySet);
		}
		// Takes the current activity out of the snapshot so that it alone survives; addActivity
		// rejects null, so a null current activity removes nothing.
		list.remove(this.mCurrentActivity);
		for (Activity activity : list) {
			removeActivity(activity);
			activity.finish();
		}
	}

	public String getUserId_2() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getUserText() {
		return mUserText;
	}

	public void setUserText(String user) {
		this.mUserText = user;
	}

	public boolean isBackground() {
		return mIsBackground;
	}

	public void setBackground(boolean isBackground) {
		this.mIsBackground = isBackground;
	}

	public boolean isNeedNotificationToBack() {
		return mNeedNotificationToBack;
	}

	public void setNeedNotificationToBack(boolean needNotificationToBack) {
		this.mNeedNotificationToBack = needNotificationToBack;
	}

	/**
	 * Each step runs in order: activities, hook, file tasks, message service, main service, and
	 * then possibly the kill. Failures in the first two steps are logged and do not stop the later
	 * ones.
	 */
	public final <T> void exit(T parameter) {
		try {
			finishAllActivities();
		} catch (Exception e) {
			Logger.e(TAG, "Failed to finish all activities.", e);
		}

		try {
			onBeforeExit(parameter);
		} catch (Exception e) {
			Logger.e(TAG, "onBeforeExit error.", e);
		}

		FileManager.getInstance(this).stopAllTask();

		Class<? extends BaseMessageService> messageServiceClass = getMessageServiceClass();
		// The message service keeps running when the persisted keep flag in ServiceConfig is true.
		if (messageServiceClass != null && !ServiceConfig.getInstance(this).isKeepGcmService()) {
			stopService(new Intent(this, messageServiceClass));
		}

		Class<? extends BaseMainService> mainServiceClass = getMainServiceClass();
		boolean serviceStoped = false;
		// stopService returns true only if a running service was actually asked to stop.
		if (mainServiceClass != null)
			serviceStoped = stopService(new Intent(this, mainServiceClass));

		// A stopped main service kills the process itself in its onDestroy
		if (parameter instanceof String && FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD.equalsIgnoreCase((String) parameter) || !serviceStoped) {
			// Reached when the crash flag is passed or nothing was stopped. For example, with no
			// main service class serviceStoped stays false, and these are the same dispose,
			// logger-stop and kill steps that BaseMainService.onDestroy runs.
			disposeDatabase();
			Logger.stop();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public SQLiteHelper getSQLiteHelper() {
		return DatabaseHelper.getInstance(this);
	}

	/**
	 * Called just before the process is killed, both from exit() and from
	 * BaseMainService.onDestroy.
	 */
	public void disposeDatabase() {
		// Below this version SQLiteHelper.close() leaves the database open, so it is closed here.
		if (android.os.Build.VERSION.SDK_INT < SQLiteHelper.MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
			SQLiteHelper helper = getSQLiteHelper();
			if (helper != null)
				helper.dispose();
		}
	}

	public void onQRCodeScanned(boolean success, int requestCode, String[] result) {
	}

	public void restoreData(Activity activity) {
	}

	/**
	 * Runs after all tracked activities are finished and before any service is stopped; anything
	 * it throws is logged and exit() continues.
	 */
	protected <T> void onBeforeExit(T parameter) {
	}

	private void uncaughtException(Thread thread, Throwable ex) {
		Logger.e(TAG, "Thread name is : " + thread.getName(), ex);

		// A crash counts as a UI-thread crash when the crashing thread is the main looper's
		// thread.
		showUncaughtMessage(thread == Looper.getMainLooper().getThread(), ex instanceof OutOfMemoryError);
	}

	private void showUncaughtMessage(final boolean isUiThread, boolean isOutOfMemory) {
		// Once set, later crashes, even on other threads during the countdown, start no second
		// toast or exit.
		if (mShowUncaughtMessage)
			return;

		mShowUncaughtMessage = true;
		String msg = getUncaughtMessage();
		if (msg == null) {
			exit(isUiThread ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
			return;
		}

		if (isOutOfMemory) {
			String tmp_msg = getOutOfMemoryMessage();
			if (tmp_msg != null)
				msg = tmp_msg;
		}

		// Give the toast time to show, then stop its looper and exit
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(WAIT_TIME_BEFORE_UNEXPECTED_QUIT);
				} catch (InterruptedException e) {
				}

				// If the toast thread has not yet set mLooper, quitting is skipped and exit()
				// still runs on this timer thread.
				if (mLooper != null) {
					try {
						mLooper.quit();
					} catch (Exception e) {
					}
					mLooper = null;
				}
				exit(isUiThread ? FLAG_UNCAUGHT_EXCEPTION_IN_UI_THREAD : null);
			}
		}.start();

		// Show the toast on its own looper thread, since the crashed thread may be the UI thread
		final String tmp_msg = msg;
		new Thread() {
			@Override
			public void run() {
				// Toast needs a Looper on the calling thread. Looper.loop() then blocks this
				// thread until the timer thread quits it.
				Looper.prepare();
				mLooper = Looper.myLooper();
				Toast toast = Toast.makeText(getApplicationContext(), tmp_msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Looper.loop();
			}
		}.start();
	}
}
