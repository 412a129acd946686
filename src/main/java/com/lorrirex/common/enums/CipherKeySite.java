/*
 * Lists the supported cipher key sizes in bits and maps a raw number back to one of them.
 */
package com.lorrirex.common.enums;

/**
 * @ClassName: CipherKeySite
 */
public enum CipherKeySite {

    KEYSITE56(56),
    KEYSITE128(128),

    KEYSITE192(192),
    KEYSITE256(256);

    private int mVale;

    /**
     * 构造函数
     *
     * @param value
     */
    CipherKeySite(int value) {
        mVale = value;
    }

    public int value() {
        return mVale;
    }

    /**
     * 未知数值返回 KEYSITE128
     */
    public static CipherKeySite valueOf(int value) {
        switch (value) {
            case 56:
                return KEYSITE56;
            case 128:
                return KEYSITE128;
            case 192:
                return KEYSITE192;
            case 256:
                return KEYSITE256;
            default:
                return KEYSITE128;
        }
    }
}
