/*
 * Two small checks: a null-or-empty string, and whether the caller is on the main looper's thread.
 */
package com.lorrirex.common.util;

import android.os.Looper;

public class Util {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
