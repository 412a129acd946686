package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * SystemLogger class.
 * 
 */
class SystemLogger extends AbstractLogger {

	private static final String TAG = SystemLogger.class.getName();
	//日志输出的格式
	private static final Format mLogFormat = Format.THREADTIME;
	//日志的缓冲区类型
	private static final Buffer mLogBuffer = Buffer.MAIN;
	//定时获取log的时间间隔
	private static final int LOG_THREAD_INTERVAL = 10000; // ms
	//日志输出的线程的名字
	private static final String LOG_THREAD_NAME = "SystemLogger.Thread";

	private volatile boolean mIsRunning = false;
	private Lock mLock = new ReentrantLock();
	//日志输出的线程
	private Thread mLogThread;
	private Pattern mFilterPattern = null;
	/**
	 * LOG缓冲区类型，包括主缓冲区、事件缓冲区、广播缓冲区
	 * 
	 */
	enum Buffer {
		MAIN("main"), EVENTS("events"), RADIO("radio");

		private String mValue = null;

		private Buffer(String buffer) {
			mValue = buffer;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * LOG输出格式
	 */
	enum Format {
		/**
		 * display priority/tag and PID of the process issuing the message.
		 * */
		BRIEF("brief"),
		/**
		 * display only the PID of the process.
		 * */
		PROCESS("process"),
		/**
		 * display only priority/tag and the line of the message.
		 * */
		TAG("tag"),
		/**
		 * display only the process ID and thread ID.
		 * */
		THREAD("thread"),
		/**
		 * display the date, invocation time,priority/tag, and the PID of the process issuing th message.
		 * */
		TIME("time"),
		/**
		 * display the date, invocation time, priority, tag, and the the PID and TID of the thread issuing
		 * the message.
		 * */
		THREADTIME("threadtime"),
		/**
		 * display all metadata fields and separate messages with blank lines.
		 * */
		LONG("long"),
		/**
		 * display the raw log message, with no other metadata fields.
		 * */
		RAW("raw");

		private String mValue = null;

		private Format(String buffer) {
			mValue = buffer;
		}

		public String getValue() {
			return mValue;
		}
	}

	protected SystemLogger(String name) {
		super(name);
		mIsRunning = false;
		
		if (null != "" 
				&& !"".equals("")) {
			
			mFilterPattern = Pattern.compile("^([\\s\\S]*)([\\s\\S]*)$", Pattern.CASE_INSENSITIVE);
		}
	}

	@Override
	protected boolean start(Context context) {
		if (mIsRunning) {
			return true;
		}

		// The flag is set before super.start and reset if that fails, so no dump thread is ever
		// created for a failed start.
		mIsRunning = true;
		if (!super.start(context)) {
			mIsRunning = false;
			return false;
		}

		mLogThread = new Thread(LOG_THREAD_NAME) {

			@Override
			public void run() {
				super.run();

				StringBuilder sb = new StringBuilder();
				// The thread dumps every LOG_THREAD_INTERVAL (10000 ms). Catching
				// InterruptedException clears the interrupt flag, so the loop ends through
				// mIsRunning being false rather than isInterrupted.
				while (mIsRunning && !isInterrupted()) {
					dump(sb);

					try {
						Thread.sleep(LOG_THREAD_INTERVAL);
					} catch (InterruptedException e) {
						Log.v(TAG, "Log thread is interrupted.", e);
					}
				}
			}
		};

		mLogThread.start();

		return true;
	}

	@Override
	protected void stop() {
		super.stop();

		mIsRunning = false;
		if (mLogThread != null) {
			mLogThread.interrupt();
			try {
				// The thread ends its dump before the final dump below.
				if (mLogThread != Thread.currentThread())
					mLogThread.join();
			} catch (InterruptedException e) {
			}
			mLogThread = null;
		}

		// This final dump runs on the caller's thread and flushes lines written since the last
		// periodic dump.
		dump((StringBuilder) null);
	}

	/**
	 * Save log
	 */
	@Override
	protected void save(LogLevel level, String tag, String msg) {
		// Check level.
		if (!isDebug() && (!mIsRunning || level.getValue() < LogConfig.LOWEST_LEVEL.getValue() || !checkTag(tag))) {
			return;
		}

		mLock.lock();
		try {
			print(level, tag, msg);
		} finally {
			mLock.unlock();
		}
	}

	protected void clearLog() {

		Process process = null;
		try {
			// Clear all log
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Log.e(TAG, "Failed to clear log.", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * The dump thread passes its own builder for reuse. null means a fresh one is allocated.
	 */
	private void dump(StringBuilder sb) {
		if (sb == null) {
			sb = new StringBuilder();
		} else {
			sb.delete(0, sb.length());
		}

		// mLock keeps reading logcat and print() in save from running at the same time.
		mLock.lock();

		BufferedReader reader = null;
		Process process = null;
		try {
			// Create the shell.
			String msg = "*:" + LogConfig.LOWEST_LEVEL;
			//此即导出日志的shell命令行语句
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec(new String[] { "logcat", "-d", "-v",
					mLogFormat.getValue(), "-b", mLogBuffer.getValue(), msg });
			// Log stream.
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream(), "UTF-8"), 1024);
			
			// Without a filter pattern, every line read is kept.
			if (null != mFilterPattern) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (mFilterPattern.matcher(line).find()) {
						sb.append(line);
						sb.append('\n');
					}
				}
			} else {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
			}
		} catch (IOException e) {
			// Log.
			Log.e(TAG, "Failed to read log.", e);
		} finally {
			try {
				if (reader != null) {
					// Close reader.
					reader.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to close stream.", e);
			}

			if (process != null) {
				// Destroy the process object.
				process.destroy();
			}

			// Clear the log buffer.
			clearLog();

			mLock.unlock();
		}

		int len = sb.length();
		if (len > 0) {
			String msg = sb.toString();
			try {
				// If saving fails, the text is still sent to logcat at info level so it is not
				// silently dropped.
				dump(msg);
			} catch (IOException e) {
				Log.i(TAG, msg);
				Log.e(TAG, "Failed to dump msg.", e);
			}

			sb.delete(0, len);
		}
	}
}
