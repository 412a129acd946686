/*
 * Keeps one process-wide SQLiteHelper whose creator and updater come from the application object,
 * which must be a BaseApplication or the constructors throw ClassCastException. getInstance builds
 * it lazily under the class lock. dispose closes the database and clears the instance, so the next
 * getInstance builds a new one.
 */
package com.lorrirex.common.sql;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.lorrirex.common.app.BaseApplication;

public class DatabaseHelper extends SQLiteHelper {

	private static volatile DatabaseHelper mSingleton = null;

	private DatabaseHelper(Context context) {
		super(context, null,
				((BaseApplication) context.getApplicationContext())
						.getSQLiteCreator(),
				((BaseApplication) context.getApplicationContext())
						.getSQLiteUpdater());
	}

	@TargetApi(MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
	private DatabaseHelper(Context context, boolean enableWriteAheadLogging) {
		super(context, null,
				((BaseApplication) context.getApplicationContext())
						.getSQLiteCreator(),
				((BaseApplication) context.getApplicationContext())
						.getSQLiteUpdater(), enableWriteAheadLogging);
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
		mSingleton = null;
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mSingleton == null) {
			// With the threshold at Integer.MAX_VALUE, only an SDK_INT equal to it takes the
			// write-ahead-logging constructor; every other value uses the plain one.
			if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
				mSingleton = new DatabaseHelper(context, true);
			} else {
				mSingleton = new DatabaseHelper(context);
			}
		}
		return mSingleton;
	}
}
