package com.lorrirex.common.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * Whether external storage is mounted and writable.
	 */
	public static boolean checkSDCard() {
		// MEDIA_MOUNTED means readable and writable; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Creates the directory and its parents; true when it exists afterwards.
	 */
	public static boolean createDirectory(File dir) {
		// isDirectory comes first, since mkdirs returns false for a directory that already exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static String getParentPath(String filePath) {
		// Null when the path has no parent part, as for "a.log".
		return new File(filePath).getParent();
	}
}
