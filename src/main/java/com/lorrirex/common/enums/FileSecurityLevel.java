/*
 * Defines three file security levels as one-byte codes.
 */
package com.lorrirex.common.enums;

/**
 * 加密安全级别
 * 
 * @ClassName: FileSecurityLevel
 */
public enum FileSecurityLevel {

	Lowest((byte) 0x00),
	Normal((byte) 0x01),

	Highest((byte) 0x02);

	private byte mVale;

	/**
	 * 构造函数
	 * @param value
	 */
	FileSecurityLevel(byte value) {
		mVale = value;
	}

	public byte value() {
		return mVale;
	}

	/**
	 * An unknown byte falls back to Lowest, for example 7 gives Lowest, just as 0 does.
	 */
	public static FileSecurityLevel valueOf(byte value) {
		switch (value) {
		case 0:
			return Lowest;
		case 1:
			return Normal;
		case 2:
			return Highest;
		default:
			return Lowest;
		}
	}
}
