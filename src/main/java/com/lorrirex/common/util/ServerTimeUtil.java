/*
 * Gives the device's current clock time as a new Date.
 */
package com.lorrirex.common.util;

import java.util.Date;

public class ServerTimeUtil {

	public static Date getServerTime() {
		return new Date();
	}
}
