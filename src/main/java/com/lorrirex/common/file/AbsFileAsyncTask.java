/*
 * Serves as the base for file transfer tasks that run on Android's AsyncTask with String inputs.
 * It holds the application context, an optional Handler and the FileTransferItem being moved.
 * onPreExecute sets the running flag, and stop clears it and cancels the task. Subclasses can poll
 * isStopped in their background work to end early.
 */
package com.lorrirex.common.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * @ClassName: AbsFileAsyncTask 
 */
public abstract class AbsFileAsyncTask<Progress,Result> extends AsyncTask<String, Progress, Result> {

	private Context mContext;
	
	private Handler mHandler;
	
	private boolean	mRunning = false;
	
	private FileTransferItem mFileTransferItem;

	protected AbsFileAsyncTask(Context context, FileTransferItem item) {
		// Keeping only the application context avoids holding on to an Activity. The context
		// passed in must not be null.
		mContext = context.getApplicationContext();
		mFileTransferItem = item;
	}

	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Returns null until setHandler has been called.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
	
	public String getFileGuid(){
		return mFileTransferItem.getGuid();
	}
	
	public FileTransferItem getFileTransferItem() {
		return mFileTransferItem;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void setRunning(boolean running) {
		this.mRunning = running;
	}

	/**
	 * Before execute runs the flag is still false, so a task that has not started already reports
	 * itself as stopped.
	 */
	public boolean isStopped() {
		return !mRunning || isCancelled();
	}

	/**
	 * 标记为停止并取消任务
	 */
	public void stop() {
		this.mRunning = false;
		// Passing true lets AsyncTask interrupt the worker thread, and clearing the flag first
		// means isStopped is true even before the cancellation takes effect.
		this.cancel(true);
	}

	@Override
	protected void onPreExecute() {
		// The flag is set here because onPreExecute runs on the UI thread before doInBackground
		// starts.
		this.mRunning = true;
		super.onPreExecute();
	}
}
