/*
 * Maps a one-byte compression code to a named compression kind.
 */
package com.lorrirex.common.enums;

/**
 * 压缩类型的数值定义
 * 
 * @ClassName: CompressType
 */
public enum CompressType {

	None((byte) 0x00, ""),
	Zip((byte) 0x01, "Zip");

	private byte mVale;

	private String mName;

	CompressType(byte value, String name) {
		mVale = value;
		mName = name;
	}

	public byte value() {
		return mVale;
	}

	public String getName() {
		return mName;
	}

	/**
	 * 静态方法
	 * 
	 * @param compressType
	 * @return
	 */
	public static CompressType valueOf(byte compressType) {
		switch (compressType) {
		case 0:
			return None;
		case 1:
			return Zip;
		default:
			return None;
		}
	}
}
