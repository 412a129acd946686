/*
 * Groups devices into broad kinds, each with a one-byte code.
 */
package com.lorrirex.common.enums;

/**
 * 设备分类
 * @ClassName: DeviceCategory
 */
public enum DeviceCategory {
	/**
	 * As a Java byte, 0xFF is -1, and valueOf reaches None for it only through its default branch.
	 */
	None((byte) 0xFF), 
	PC((byte) 0x01), 
	Mobile((byte) 0x02), 
	Web((byte) 0x04);

	private byte mVale;

	/**
	 * 构造函数
	 * @param value
	 */
	DeviceCategory(byte value) {
		this.mVale = value;
	}

	public byte value() {
		return mVale;
	}

	public static DeviceCategory valueOf(byte deviceType) {
		switch (deviceType) {
		case 1:
			return PC;
		case 2:
			return Mobile;
		case 4:
			return Web;
		default:
			return None;
		}
	}
}
