/*
 * Maps numeric file type codes and dotted extensions to audio and image kinds, and lets each
 * constant give back its own extension.
 */
package com.lorrirex.common.enums;

/**
 * 文件类型的数值定义
 * 
 * @ClassName: FileType
 */
public enum FileType {
    /**
     * Audio codes run from 0x01 to 0x04, and image codes start at 0x65, which is 101 in decimal.
     */
    Unknown(0x00, ""), AAC_M4A(0x01, ".m4a"), AMR(0x02, ".amr"), MP3(0x03, ".mp3"), iLBC(0x04, ".ilbc"), JPG(0x65, ".jpg"), PNG(0x66, ".png"), GIF(0x67, ".gif"), BMP(0x68, ".bmp");

    private int mVale;

    private String mExtension;

    /**
     * 构造函数
     *
     * @param value
     * @param extension
     */
    FileType(int value, String extension) {
        mVale = value;
        mExtension = extension;
    }

    public int value() {
        return mVale;
    }

    /**
     * 获取扩展名
     *
     * @return
     */
    public String extension() {
        return mExtension;
    }

    /**
     * The cases are written in decimal, so 101 to 104 match the hex image codes 0x65 to 0x68, and
     * any other value returns Unknown.
     */
    public static FileType valueOf(int value) {
        switch (value) {
            case 0:
                return Unknown;
            case 1:
                return AAC_M4A;
            case 2:
                return AMR;
            case 3:
                return MP3;
            case 4:
                return iLBC;
            case 101:
                return JPG;
            case 102:
                return PNG;
            case 103:
                return GIF;
            case 104:
                return BMP;
            default:
                return Unknown;
        }
    }

    /**
     * 根据文件扩展名返回文件类型
     *
     * @param extension
     * @return
     */
    public static FileType extensionOf(String extension) {
        // The match ignores case but needs the leading dot, for example ".JPG" gives JPG while
        // "jpg" or ".jpeg" gives Unknown. A null argument also gives Unknown, because
        // equalsIgnoreCase(null) returns false.
        if (".m4a".equalsIgnoreCase(extension))
            return AAC_M4A;
        else if (".amr".equalsIgnoreCase(extension))
            return AMR;
        else if (".mp3".equalsIgnoreCase(extension))
            return MP3;
        else if (".ilbc".equalsIgnoreCase(extension))
            return iLBC;
        else if (".jpg".equalsIgnoreCase(extension))
            return JPG;
        else if (".png".equalsIgnoreCase(extension))
            return PNG;
        else if (".gif".equalsIgnoreCase(extension))
            return GIF;
        else if (".bmp".equalsIgnoreCase(extension))
            return BMP;
        else
            return Unknown;
    }
}
