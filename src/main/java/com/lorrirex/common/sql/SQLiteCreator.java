/*
 * Supplies the database file name and schema version a SQLiteHelper opens with, and builds the
 * schema in onCreate, which the final create method calls. The no-argument constructor leaves the
 * context null.
 */
package com.lorrirex.common.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class SQLiteCreator {

	private Context mContext;

	protected SQLiteCreator() {
	}

	protected SQLiteCreator(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public abstract String getName();

	public abstract int getVersion();

	public final void create(SQLiteDatabase db) {
		onCreate(db);
	}

	public abstract void onCreate(SQLiteDatabase db);
}
