/*
 * Log levels ranked 0 to 6 from verbose to silent. save compares getValue with
 * LogConfig.LOWEST_LEVEL to drop lower levels, and the constant name appears in file lines.
 */
package com.lorrirex.common.log;

/**
 * 日志级别
 * 
 */
public enum LogLevel {
    /* verbose */
    V("Verbose", 0),
    /* debug */
    D("Debug", 1),
    /* information */
    I("Information", 2),
    /* warning */
    W("Warning", 3),
    /* error */
    E("Error", 4),
    /* fatal */
    F("Fatal", 5),
    /* silent */
    S("Silent", 6);

    /** 级别名称 */
    private String mName;

    /** 级别值，其中 值低：级别低，值高：级别高 */
    private int mVale;

    LogLevel(String name, int value) {
        mName = name;
        mVale = value;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mVale;
    }
}
