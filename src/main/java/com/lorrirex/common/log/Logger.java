/*
 * Routes static log calls to one AbstractLogger whose class is named by LogConfig.CLASS_NAME.
 * start creates it by reflection and stop releases it, both under mLogLock. Until start succeeds,
 * or after stop, every call falls back to android.util.Log. Each Object overload turns its
 * argument into text with String.valueOf and delegates to the String overload of the same level.
 */
package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Logger.
 * 
 * @Note 日志接口类 <br>
 *       注意： 1.启动流程，需要先调用start方法，再调用v|d|i|w|e|wtf输出日志. 2.关闭流程,
 *       应调用stop方法关闭日志,关闭后,日志停止输出. 3.此接口即调用mLogger对象的相关方法
 * 
 */
public class Logger {
	// 当前类的TAG,用于Log.X
	private static final String TAG = Logger.class.getName();
	// 日志对象
	private static volatile AbstractLogger mLogger = null;
	// 用于成员变量的mLogger在多线程的访问.
	private static ReentrantLock mLogLock = new ReentrantLock();

	/**
	 * Start log service ,
	 * 
	 * @param context
	 *            context environment of the service depended
	 * @param appName
	 *            name passed to the logger implementation
	 * @return service start success or not
	 */
	public static boolean start(Context context ,String appName) {
		// Stays false unless the logger is both constructed and reports a successful start.
		boolean retval = false;
		//加锁
		mLogLock.lock();
		try {
			// A repeated start is a no-op that reports success, and the appName of the later call
			// is ignored.
			if (mLogger != null) {
				// If Logger service is running, point to the instance directly
				return true;
			}

			// Any failure here is caught and logged, leaving retval false: a missing class, no
			// (String) constructor, a failed cast to AbstractLogger, or an exception thrown by the
			// logger's own start.
			try {
				// Start logger
				mLogger = (AbstractLogger) Class.forName(LogConfig.CLASS_NAME)
						.getDeclaredConstructor(String.class).newInstance(appName);
				// mLogger is assigned before its start runs, so a failed start still leaves an
				// instance that the stop below can release.
				retval = mLogger.start(context);
			} catch (Exception e) {
				Log.e(TAG, "Failed to start logger.", e);
			}

			if (!retval) {
				// stop takes mLogLock again while this thread already holds it, which works
				// because ReentrantLock is reentrant. Resetting mLogger to null lets a later start
				// retry, and log calls go back to android.util.Log meanwhile.
				stop();
			}
		} finally {
			//解锁
			mLogLock.unlock();
		}
		return retval;
	}

	/**
	 * Stop logging.
	 */
	public static void stop() {
		mLogLock.lock();
		try {
			// Calling stop when nothing is running does nothing.
			if (mLogger != null) {
				// If the logger's stop throws, mLogger keeps its value, but the finally block
				// still releases the lock.
				mLogger.stop();
				mLogger = null;
			}
		} finally {
			mLogLock.unlock();
		}
	}

	/**
	 * The log methods read mLogger once, without taking mLogLock. While no logger is running,
	 * messages go straight to android.util.Log with the same tag and message.
	 */
	public static void v(String tag, String msg) {
		// Copying into a local means a stop that nulls mLogger between the check and the call
		// cannot cause a NullPointerException. A message may still reach a logger that is being
		// stopped.
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.v(tag, msg);
		} else {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, Object obj) {
		// A null obj becomes the text "null" rather than failing.
		v(tag, String.valueOf(obj));
	}

	public static void v(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.v(tag, msg, tr);
		} else {
			Log.v(tag, msg, tr);
		}
	}

	public static void v(String tag, Object obj, Throwable tr) {
		v(tag, String.valueOf(obj), tr);
	}

	public static void d(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.d(tag, msg);
		} else {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, Object obj) {
		d(tag, String.valueOf(obj));
	}

	public static void d(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.d(tag, msg, tr);
		} else {
			Log.d(tag, msg, tr);
		}
	}

	public static void d(String tag, Object obj, Throwable tr) {
		d(tag, String.valueOf(obj), tr);
	}

	public static void i(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.i(tag, msg);
		} else {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, Object obj) {
		i(tag, String.valueOf(obj));
	}

	public static void i(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.i(tag, msg, tr);
		} else {
			Log.i(tag, msg, tr);
		}
	}

	public static void i(String tag, Object obj, Throwable tr) {
		i(tag, String.valueOf(obj), tr);
	}

	public static void w(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.w(tag, msg);
		} else {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, Object obj) {
		w(tag, String.valueOf(obj));
	}

	public static void w(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.w(tag, msg, tr);
		} else {
			Log.w(tag, msg, tr);
		}
	}

	public static void w(String tag, Object obj, Throwable tr) {
		w(tag, String.valueOf(obj), tr);
	}

	public static void e(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.e(tag, msg);
		} else {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, Object obj) {
		e(tag, String.valueOf(obj));
	}

	public static void e(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.e(tag, msg, tr);
		} else {
			Log.e(tag, msg, tr);
		}
	}

	public static void e(String tag, Object obj, Throwable tr) {
		e(tag, String.valueOf(obj), tr);
	}

	public static void wtf(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.wtf(tag, msg);
		} else {
			Log.wtf(tag, msg);
		}
	}

	public static void wtf(String tag, Object obj) {
		wtf(tag, String.valueOf(obj));
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) {
			logger.wtf(tag, msg, tr);
		} else {
			Log.wtf(tag, msg, tr);
		}
	}

	public static void wtf(String tag, Object obj, Throwable tr) {
		wtf(tag, String.valueOf(obj), tr);
	}
}
