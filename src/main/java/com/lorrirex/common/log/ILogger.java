/*
 * Declares six log levels in rising order: v, d, i, w, e and wtf. Every level has the same four
 * overloads: a String message or any Object message, each with or without a Throwable. Callers can
 * therefore log any value at any level without converting it first. An implementation has to
 * supply all twenty-four methods.
 */
package com.lorrirex.common.log;

/**
 * The log methods of a logger, one set a level: verbose, debug, info, warning, error, fatal.
 */
public interface ILogger {

	void v(String tag, String msg);

	void v(String tag, Object msg);

	void v(String tag, String msg, Throwable tr);

	void v(String tag, Object msg, Throwable tr);

	void d(String tag, String msg);

	void d(String tag, Object msg);

	void d(String tag, String msg, Throwable tr);

	void d(String tag, Object msg, Throwable tr);

	void i(String tag, String msg);

	void i(String tag, Object msg);

	void i(String tag, String msg, Throwable tr);

	void i(String tag, Object msg, Throwable tr);

	void w(String tag, String msg);

	void w(String tag, Object msg);

	void w(String tag, String msg, Throwable tr);

	void w(String tag, Object msg, Throwable tr);

	void e(String tag, String msg);

	void e(String tag, Object msg);

	void e(String tag, String msg, Throwable tr);

	void e(String tag, Object msg, Throwable tr);

	void wtf(String tag, String msg);

	void wtf(String tag, Object msg);

	void wtf(String tag, String msg, Throwable tr);

	void wtf(String tag, Object msg, Throwable tr);
}
