/*
 * Applies schema upgrades through a chain of updaters, each linked by mPrevUpdater to the one for
 * the earlier version. update recurses into predecessors whose version is above oldVersion. Each
 * link then runs its own onUpgrade from the version the previous link returned. downgrade runs its
 * own step first and then its predecessor's.
 */
package com.lorrirex.common.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public abstract class SQLiteUpdater {

	private Context mContext;
	private SQLiteUpdater mPrevUpdater = null;

	protected SQLiteUpdater(Context context) {
		mContext = context;
	}

	/**
	 * This chaining constructor leaves the context null.
	 */
	protected SQLiteUpdater(SQLiteUpdater updater) {
		mPrevUpdater = updater;
	}

	public Context getContext() {
		return mContext;
	}

	public void setPrevUpdater(SQLiteUpdater updater) {
		mPrevUpdater = updater;
	}

	public abstract int getVersion();

	/**
	 * Take a chain 2 <- 3 <- 4 called with (1, 4). Updater 4 asks 3, 3 asks 2, and 2 runs
	 * onUpgrade(1, 4). If that returns 2, then 3 runs onUpgrade(2, 4), and if that returns 3, 4
	 * runs onUpgrade(3, 4). Every onUpgrade receives the final target as newVersion.
	 */
	public int update(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion > newVersion) {
			throw new IllegalArgumentException(
					"'oldVersion' is greater than 'newVersion'.");
		}

		if (oldVersion == newVersion) {
			return newVersion;
		}

		if (mPrevUpdater != null) {
			oldVersion = mPrevUpdater.getVersion() > oldVersion ? mPrevUpdater
					.update(db, oldVersion, newVersion) : oldVersion;
		}

		newVersion = onUpgrade(db, oldVersion, newVersion);
		return newVersion;
	}

	public int downgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			throw new IllegalArgumentException(
					"'oldVersion' is less than 'newVersion'.");
		}

		if (oldVersion == newVersion) {
			return oldVersion;
		}

		newVersion = onDowngrade(db, oldVersion, newVersion);

		if (mPrevUpdater != null) {
			// The predecessor runs only when its version is below the version this step reached.
			newVersion = mPrevUpdater.getVersion() < newVersion ? mPrevUpdater
					.downgrade(db, oldVersion, newVersion) : newVersion;
		}
		return newVersion;
	}

	public abstract int onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

	/**
	 * The default throws SQLiteException, so a downgrade fails unless a subclass overrides this.
	 */
	public int onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new SQLiteException("Can't downgrade database from version "
				+ oldVersion + " to " + newVersion);
	}
}
