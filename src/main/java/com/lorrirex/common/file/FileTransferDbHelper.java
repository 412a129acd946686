/*
 * Persists file transfer records in the T_File_Transfer SQLite table through the SQLiteHelper that
 * the application object provides. Each public method runs one insert, update, count, query or
 * delete, with writes wrapped in a transaction. Every method that opens the database closes the
 * shared helper in its finally block, so callers need no open or close order around these calls.
 * Updates, lookups and deletes find a row by the pair of Guid and Is_Download, with booleans
 * stored as 1 or 0 and times stored as text in TIME_FORMAT. insertInner and
 * getFileTransferItemInner convert between a FileTransferItem and a row for every write and read
 * of a whole record.
 */
package com.lorrirex.common.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.sql.SQLiteHelper;
import com.lorrirex.common.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileTransferDbHelper
{
	/**
	 * Used only to tag the log entry when closing the helper fails.
	 */
	private static final String TAG = "FileTransferDbHelper";
	
	/**
	 * getTotalCount spells this table name and the Task_Status column as literals, so renaming
	 * either here also means changing those two queries.
	 */
	public static final String TABLE_FILE_TRANSFER = "T_File_Transfer";
	
	public static final String ID = "ID";
	public static final String GUID = "Guid";
	public static final String IS_DOWNLOAD = "Is_Download";
	public static final String SECURITY_LEVEL = "Security_Level";
	public static final String URL = "URL";
	public static final String MODULE_CODE = "Module_Code";
	public static final String TASK_STATUS = "Task_Status";
	public static final String BLOCK_TOTAL_SIZE = "Block_Total_Size";
	public static final String BLOCK_CURRENT_SIZE = "Block_Current_Size";
	public static final String START_TIME = "Start_Time";
	public static final String END_TIME = "End_Time";
	public static final String FILE_SIZE = "File_Size";
	public static final String FILE_PATH = "File_Path";
	
	/**
	 * Start_Time and End_Time are written and parsed with this one pattern; fields run from most
	 * to least significant and are zero-padded, so the stored text sorts in time order.
	 */
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * ID is assigned by SQLite on insert and copied back into the item by insertInner; the two
	 * time columns receive the TIME_FORMAT text that insertInner and the time update write.
	 */
	public static final String SQL_CREATE_SCRIPT = new StringBuilder()
			.append("CREATE TABLE [").append(TABLE_FILE_TRANSFER).append("] (")
			.append("[").append(ID).append("] INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append("[").append(GUID).append("] VARCHAR(50),")
			.append("[").append(IS_DOWNLOAD).append("] INTEGER,")
			.append("[").append(SECURITY_LEVEL).append("] INTEGER,")
			.append("[").append(URL).append("] VARCHAR(500),")
			.append("[").append(MODULE_CODE).append("] VARCHAR(50),")
			.append("[").append(TASK_STATUS).append("] INTEGER,")
			.append("[").append(BLOCK_TOTAL_SIZE).append("] INTEGER,")
			.append("[").append(BLOCK_CURRENT_SIZE).append("] INTEGER,")
			.append("[").append(START_TIME).append("] CURRENT_TIMESTAMP,")
			.append("[").append(END_TIME).append("] CURRENT_TIMESTAMP,")
			.append("[").append(FILE_SIZE).append("] INTEGER,")
			.append("[").append(FILE_PATH).append("] VARCHAR(500))")
			.toString();
	
	/**
	 * IF EXISTS lets this run without error when the table has not been created yet.
	 */
	public static final String SQL_DROP_SCRIPT = new StringBuilder("DROP TABLE IF EXISTS [")
			.append(TABLE_FILE_TRANSFER).append("]")
			.toString();
	
	private final SQLiteHelper mDbHelper;
	
	public FileTransferDbHelper(Context context)
	{
		// The context's application object must be a BaseApplication; any other type makes this
		// cast throw ClassCastException.
		mDbHelper = ((BaseApplication)context.getApplicationContext()).getSQLiteHelper();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails; on success
	 * the item's id is also set as a side effect.
	 */
	public long insert(FileTransferItem item)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
		try
		{
			// A new SimpleDateFormat per call means concurrent callers never share one, as
			// SimpleDateFormat is not thread-safe.
			long affectedRowId = insertInner(db, item, new SimpleDateFormat(TIME_FORMAT));
			
			// If insertInner throws, this line is skipped and endTransaction rolls the insert
			// back.
			db.setTransactionSuccessful();
			
			return affectedRowId;
		}
		finally
		{
			db.endTransaction();
			
			close();
		}
	}
	
	/**
	 * Returns the sum of the new row ids, not a count: rows 5, 6 and 7 give 18, and a failed row
	 * adds -1. A null or empty list returns 0 without opening the database.
	 */
	public long insert(List<FileTransferItem> list)
	{
		long totalAffectedRowId = 0;
		if(list != null && !list.isEmpty()) 
		{
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			
			db.beginTransaction();
			try
			{
				// One format object serves every item in the loop, which runs on a single thread.
				SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
				
				// All items share one transaction, so an exception from any of them rolls back
				// every row; an insert that merely returns -1 does not throw, and the other rows
				// still commit.
				for(FileTransferItem item : list)
				{
					totalAffectedRowId += insertInner(db, item, format);
				}
				db.setTransactionSuccessful();
				
				return totalAffectedRowId;
			}
			finally
			{
				db.endTransaction();
				
				close();
			}
		}
		return totalAffectedRowId;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has this Guid and direction; a null
	 * taskStatus throws NullPointerException before anything is written.
	 */
	public int update(String guid, boolean isDownload, FileTaskStatus taskStatus)
	{
		int affectedRowCount = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			
			values.put(TASK_STATUS, taskStatus.value());
			
			// The boolean is bound as the text "1" or "0" to match the integers insertInner stores
			// for Is_Download.
			affectedRowCount = db.update(TABLE_FILE_TRANSFER, values, 
					new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(),
					new String[]{guid, isDownload ? "1" : "0"});
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			
			close();
		}

		return affectedRowCount;
	}
	
	/**
	 * Sets the file size and the total block count together and leaves the current block count
	 * untouched.
	 */
	public int update(String guid, boolean isDownload, long fileSize, int blockTotalSize)
	{
		int affectedRowCount = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			
			values.put(FILE_SIZE, fileSize);
			values.put(BLOCK_TOTAL_SIZE, blockTotalSize);
			
			affectedRowCount = db.update(TABLE_FILE_TRANSFER, values, 
					new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(),
					new String[]{guid, isDownload ? "1" : "0"});
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			
			close();
		}

		return affectedRowCount;
	}
	
	/**
	 * Records progress by setting only the current block count, which is read against the total
	 * set by the update that takes fileSize and blockTotalSize.
	 */
	public int update(String guid, boolean isDownload, int blockCurrentSize)
	{
		int affectedRowCount = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			
			values.put(BLOCK_CURRENT_SIZE, blockCurrentSize);
			
			affectedRowCount = db.update(TABLE_FILE_TRANSFER, values, 
					new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(),
					new String[]{guid, isDownload ? "1" : "0"});
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			
			close();
		}

		return affectedRowCount;
	}
	
	public int update(String guid, boolean isDownload, Date time, boolean isStartTime)
	{
		int affectedRowCount = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			
			// isStartTime picks which one of the two time columns is written; the other keeps its
			// stored value.
			if(isStartTime)
			{
				values.put(START_TIME, DateUtil.formatDate(time, new SimpleDateFormat(TIME_FORMAT)));
			}
			else
			{
				values.put(END_TIME, DateUtil.formatDate(time, new SimpleDateFormat(TIME_FORMAT)));
			}
			
			affectedRowCount = db.update(TABLE_FILE_TRANSFER, values, 
					new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(),
					new String[]{guid, isDownload ? "1" : "0"});
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			
			close();
		}

		return affectedRowCount;
	}
	
	/**
	 * FileTaskStatus.Default means no filter and counts every row; any other status counts only
	 * the rows holding its value.
	 */
	public int getTotalCount(FileTaskStatus taskStatus)
	{
		int totalCount = 0;
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		try
		{
			if(taskStatus == FileTaskStatus.Default)
			{
				cursor = db.rawQuery("select count(*) from T_File_Transfer", null);
			}
			else
			{
				cursor = db.rawQuery("select count(*) from T_File_Transfer where Task_Status = ?", 
						new String[]{String.valueOf(taskStatus.value())});
			}
			// count(*) yields one row, and this guard leaves the result at 0 if the cursor is
			// missing or empty.
			if(null != cursor && cursor.getCount() == 1 && cursor.moveToFirst()) 
			{
				totalCount = cursor.getInt(0);
			}
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
			close();
		}
		
		return totalCount;
	}
	
	/**
	 * Returns null both when no row matches and when more than one row shares this Guid and
	 * direction, because only a cursor holding exactly one row is read.
	 */
	public FileTransferItem getFileTransferItem(String guid, boolean isDownload)
	{
		FileTransferItem fileTransferItem = null;
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_FILE_TRANSFER, 
					new String[]{ID, GUID, IS_DOWNLOAD, SECURITY_LEVEL, URL, MODULE_CODE, TASK_STATUS, BLOCK_TOTAL_SIZE, BLOCK_CURRENT_SIZE, START_TIME, END_TIME, FILE_SIZE, FILE_PATH}, 
					new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(), 
					new String[]{guid, isDownload ? "1" : "0"}, null, null, null);
			
			if(null != cursor && cursor.getCount() == 1 && cursor.moveToFirst())
			{
				fileTransferItem = getFileTransferItemInner(cursor, new SimpleDateFormat(TIME_FORMAT));
			}
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
			
			close();
		}
		
		return fileTransferItem;
	}
	
	/**
	 * 按条件查询文件列表
	 * 
	 * @param fileTaskStatusList 文件任务状态列表，如果不为null且该数组不为空，则转为SQL像这样：(Task_Status = 1 or Task_Status = 2)
	 * @param isDownload 是否下载，为null时不限制
	 * @param startOffset 开始查询的索引
	 * @param limit 每次批量查询的数量
	 * @return List<FileTransferItem> 文件列表
	 */
	public List<FileTransferItem> getFileTransferItemList(FileTaskStatus[] fileTaskStatusList, Boolean isDownload, 
			long startOffset, int limit) 
	{
		// Status values are appended into the SQL as integers, while offset and limit are bound.
		// For example, statuses 1 and 2 with isDownload true give " where (Task_Status = 1 or
		// Task_Status = 2) and Is_Download = 1".
		StringBuilder sqlBuilder = new StringBuilder(); 
		
		if(fileTaskStatusList != null && fileTaskStatusList.length > 0) 
		{
			for(FileTaskStatus fileTaskStatus : fileTaskStatusList) {
				if(sqlBuilder.length() > 0) {
					sqlBuilder.append(" or ");
				}
				
				sqlBuilder.append(TASK_STATUS).append(" = ").append(fileTaskStatus.value());
			}
			
			// The parentheses keep the or-chain together, because SQL binds "and" tighter than
			// "or" and the direction filter added below would otherwise apply only to the last
			// status.
			sqlBuilder.insert(0, " where (").append(")");
		}
		
		// A null isDownload leaves the direction unfiltered, so both uploads and downloads are
		// returned.
		if(isDownload != null) 
		{
			if(sqlBuilder.length() > 0) {
				sqlBuilder.append(" and ");
			} else {
				sqlBuilder.append(" where ");
			}
			
			sqlBuilder.append(IS_DOWNLOAD).append(" = ").append(isDownload ? "1" : "0");
		}
		
		List<FileTransferItem> fileTransferItemList = new ArrayList<FileTransferItem>();
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		try
		{
			// "limit ?, ?" is SQLite's offset-then-count form; ordering by ID keeps pages stable,
			// so offset 20 with limit 10 returns the 21st to 30th rows by ID.
			cursor = db.rawQuery(new StringBuilder("select ").append(ID).append(",").append(GUID).append(",")
					.append(IS_DOWNLOAD).append(",").append(SECURITY_LEVEL).append(",").append(URL).append(",").append(MODULE_CODE).append(",")
					.append(TASK_STATUS).append(",").append(BLOCK_TOTAL_SIZE).append(",").append(BLOCK_CURRENT_SIZE).append(",")
					.append(START_TIME).append(",").append(END_TIME).append(",").append(FILE_SIZE).append(",")
					.append(FILE_PATH)
					.append(" from ").append(TABLE_FILE_TRANSFER)
					.append(sqlBuilder.toString())
					.append(" order by ").append(ID)
					.append(" asc limit ?, ?").toString(), 
					new String[]{ String.valueOf(startOffset), String.valueOf(limit)});
			
			// The list is always returned non-null and is simply empty when nothing matches.
			if(null != cursor) 
			{
				SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
				
				while(cursor.moveToNext())
				{
					fileTransferItemList.add(getFileTransferItemInner(cursor, format));
				}
			}
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
			
			close();
		}
		
		return fileTransferItemList;
	}
	
	public int delete(String guid, boolean isDownload)
	{
		// Returns the number of rows removed, 0 when no row has this Guid and direction.
		return delete(new StringBuilder(GUID).append("=? AND ").append(IS_DOWNLOAD).append("=?").toString(), 
				new String[]{guid, isDownload ? "1" : "0"});
	}
	
	/**
	 * The caller's clause is passed through unchanged; a null whereClause makes
	 * SQLiteDatabase.delete remove every row in the table.
	 */
	public int delete(String whereClause, String[] whereArgs)
	{
		int affectedRowCount = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		db.beginTransaction();
		try
		{
			affectedRowCount = db.delete(TABLE_FILE_TRANSFER, whereClause, whereArgs);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();

			close();
		}

		return affectedRowCount;
	}
	
	/**
	 * Reads the cursor's current row and looks columns up by name, so every query that feeds this
	 * method must select all thirteen columns named here.
	 */
	private FileTransferItem getFileTransferItemInner(Cursor cursor, SimpleDateFormat simpleDateFormat)
	{
		FileTransferItem fileTransferItem = new FileTransferItem();
		
		fileTransferItem.setId(cursor.getInt(cursor.getColumnIndex(ID)));
		fileTransferItem.setGuid(cursor.getString(cursor.getColumnIndex(GUID)));
		// Any nonzero stored value reads back as a download.
		fileTransferItem.setDownload(cursor.getInt(cursor.getColumnIndex(IS_DOWNLOAD)) != 0);
		// The stored level is narrowed to a byte before lookup, so levels written through value()
		// must fit in a byte to read back the same.
		fileTransferItem.setSecurityLevel(FileSecurityLevel.valueOf((byte)cursor.getInt(cursor.getColumnIndex(SECURITY_LEVEL))));
		fileTransferItem.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
		fileTransferItem.setModuleCode(cursor.getString(cursor.getColumnIndex(MODULE_CODE)));
		fileTransferItem.setTaskStatus(FileTaskStatus.valueOf(cursor.getInt(cursor.getColumnIndex(TASK_STATUS))));
		fileTransferItem.setBlockTotalSize(cursor.getInt(cursor.getColumnIndex(BLOCK_TOTAL_SIZE)));
		fileTransferItem.setBlockCurrentSize(cursor.getInt(cursor.getColumnIndex(BLOCK_CURRENT_SIZE)));
		fileTransferItem.setStartTime(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(START_TIME)), 
				simpleDateFormat));
		fileTransferItem.setEndTime(DateUtil.parseDate(cursor.getString(cursor.getColumnIndex(END_TIME)), 
				simpleDateFormat));
		fileTransferItem.setFileSize(cursor.getLong(cursor.getColumnIndex(FILE_SIZE)));
		fileTransferItem.setFilePath(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
		
		return fileTransferItem;
	}
	
	/**
	 * Writes every column except ID, which SQLite assigns. On success it reads back the new row id
	 * and stores it in the item; on failure it returns -1 and leaves the item's id as it was.
	 */
	private long insertInner(SQLiteDatabase sqLiteDatabase, FileTransferItem item, SimpleDateFormat simpleDateFormat)
	{
		ContentValues values = new ContentValues();

		values.put(GUID, item.getGuid());
		values.put(IS_DOWNLOAD, item.isDownload() ? 1 : 0);
		// The item's defaults of Normal and Default keep these value() calls from failing on an
		// item whose level or status was never set.
		values.put(SECURITY_LEVEL, item.getSecurityLevel().value());
		values.put(URL, item.getUrl());
		values.put(MODULE_CODE, item.getModuleCode());
		values.put(TASK_STATUS, item.getTaskStatus().value());
		values.put(BLOCK_TOTAL_SIZE, item.getBlockTotalSize());
		values.put(BLOCK_CURRENT_SIZE, item.getBlockCurrentSize());
		values.put(START_TIME, DateUtil.formatDate(item.getStartTime(), simpleDateFormat));
		values.put(END_TIME, DateUtil.formatDate(item.getEndTime(), simpleDateFormat));
		values.put(FILE_SIZE, item.getFileSize());
		values.put(FILE_PATH, item.getFilePath());
		
		// insert
		long affectedRowId = sqLiteDatabase.insert(TABLE_FILE_TRANSFER, null, values);

		// update Id
		if (affectedRowId != -1)
		{
			Cursor cursor = null;

			try
			{
				// last_insert_rowid() is per connection. Selecting it from the table repeats it
				// once per row, and distinct reduces that to a single row, which exists because an
				// insert has just succeeded.
				String sql = "select distinct last_insert_rowid() from " + TABLE_FILE_TRANSFER;

				cursor = sqLiteDatabase.rawQuery(sql, null);

				if (cursor.moveToPosition(0))
				{
					item.setId(cursor.getLong(0));
				}
				else
				{
					// Throwing here makes the calling insert skip setTransactionSuccessful, so the
					// whole transaction rolls back.
					throw new RuntimeException(new StringBuilder("Insert error: ").append(sql).toString());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		
		return affectedRowId;
	}
	
	/**
	 * Failures are logged rather than thrown, so calling this from a finally block never replaces
	 * the caller's own result or exception.
	 */
	private void close()
	{
		try
		{
			mDbHelper.close();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "", e);
		}
	}
}
