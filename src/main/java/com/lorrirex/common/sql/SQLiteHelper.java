/*
 * Adapts SQLiteOpenHelper so that schema creation goes to a SQLiteCreator and version changes go
 * to an optional SQLiteUpdater. The creator's name and version choose the database file and the
 * target version. Each constructor hands the application context to the base class. close() is
 * overridden, and dispose() performs the real close.
 */
package com.lorrirex.common.sql;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * No SDK_INT below Integer.MAX_VALUE passes the checks against this threshold, so those checks
	 * keep write-ahead logging unset and close() inert.
	 */
	public static final int MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING = Integer.MAX_VALUE;

	private final SQLiteCreator mCreator;
	private final SQLiteUpdater mUpdater;

	public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory,
			SQLiteCreator creator, SQLiteUpdater updater) {
		super(context.getApplicationContext(), creator.getName(), factory,
				creator.getVersion());
		mCreator = creator;
		mUpdater = updater;
	}

	@TargetApi(MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
	public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory,
			SQLiteCreator creator, SQLiteUpdater updater,
			boolean enableWriteAheadLogging) {
		super(context.getApplicationContext(), creator.getName(), factory,
				creator.getVersion());
		// setWriteAheadLoggingEnabled is only called when SDK_INT passes the threshold; otherwise
		// the flag is ignored.
		if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
			setWriteAheadLoggingEnabled(enableWriteAheadLogging);
		}
		mCreator = creator;
		mUpdater = updater;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler, SQLiteCreator creator,
			SQLiteUpdater updater) {
		super(context.getApplicationContext(), creator.getName(), factory,
				creator.getVersion(), errorHandler);
		mCreator = creator;
		mUpdater = updater;
	}

	@TargetApi(MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
	public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler, SQLiteCreator creator,
			SQLiteUpdater updater, boolean enableWriteAheadLogging) {
		super(context.getApplicationContext(), creator.getName(), factory,
				creator.getVersion(), errorHandler);
		if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
			setWriteAheadLoggingEnabled(enableWriteAheadLogging);
		}
		mCreator = creator;
		mUpdater = updater;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mCreator.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (mUpdater != null) {
			mUpdater.update(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (mUpdater != null) {
			mUpdater.downgrade(db, oldVersion, newVersion);
		}
	}

	// The shared database stays open here; dispose() closes it.
	@Override
	public synchronized void close() {
		// The branch runs only if SDK_INT reaches Integer.MAX_VALUE.
		if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING) {
			super.close();
		}
	}

	/**
	 * Bypasses the overridden close() so the database is really closed; a later
	 * getWritableDatabase opens it again.
	 */
	public synchronized void dispose() {
		super.close();
	}
}
