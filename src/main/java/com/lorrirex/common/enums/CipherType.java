/*
 * Pairs each one-byte cipher code with the algorithm name that a Java cipher lookup expects. The
 * byte values are not contiguous.
 */
package com.lorrirex.common.enums;

/**
 * @ClassName: CipherType
 *
 */
public enum CipherType {

    /**
     * None has an empty name, so this value cannot be used to look up a cipher.
     */
    None((byte) 0x00, ""),
    DES((byte) 0x01, "DES"),

    AES((byte) 0x03, "AES"),
    DESede((byte) 0x05, "DESede");

    private byte mVale;

    private String mName;

    /**
     * 构造函数
     *
     * @param value
     */
    CipherType(byte value, String name) {
        mVale = value;
        mName = name;
    }

    public byte value() {
        return mVale;
    }

    /**
     * 获取加密类型名称
     *
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * The codes 2 and 4 are not defined, so they and any other unlisted byte decode as None.
     */
    public static CipherType valueOf(byte value) {
        switch (value) {
            case 0:
                return None;
            case 1:
                return DES;
            case 3:
                return AES;
            case 5:
                return DESede;
            default:
                return None;
        }
    }
}
