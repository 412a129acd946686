/*
 * Gives each device model a one-byte code, a display name and the broader DeviceCategory it
 * belongs to. This lets a single code from the wire yield both a label and a category.
 */
package com.lorrirex.common.enums;

/**
 * @ClassName: DeviceType
 */
public enum DeviceType {

    /**
     * The cast turns 0xFF into -1, so None can only be reached through the default branch of
     * valueOf.
     */
    None((byte) 0xFF, "None", DeviceCategory.None),
    PC((byte) 0x01, "PC", DeviceCategory.PC),
    iOS_Phone((byte) 0x02, "iPhone", DeviceCategory.Mobile),

    iOS_Pad((byte) 0x03, "iPad", DeviceCategory.Mobile),

    Android_Phone((byte) 0x04, "Android Phone", DeviceCategory.Mobile),

    Android_Pad((byte) 0x05, "Android Pad", DeviceCategory.Mobile),

    Web((byte) 0x06, "Web", DeviceCategory.Web);

    private byte mVale;

    private String mName;

    private DeviceCategory mCategory;

    /**
     * 构造函数
     *
     * @param value
     * @param name
     */
    DeviceType(byte value, String name, DeviceCategory category) {
        this.mVale = value;
        this.mName = name;
        this.mCategory = category;
    }

    public byte value() {
        return mVale;
    }

    public String getName() {
        return mName;
    }

    /**
     * The category comes from the constant's declaration, for example Android_Pad gives Mobile and
     * Web gives Web.
     */
    public DeviceCategory getCategory() {
        return mCategory;
    }

    /**
     * Codes 1 to 6 map to their constants, and anything else, including -1, returns None, whose
     * name is "None" and whose category is DeviceCategory.None.
     */
    public static DeviceType valueOf(byte deviceType) {
        switch (deviceType) {
            case 1:
                return PC;
            case 2:
                return iOS_Phone;
            case 3:
                return iOS_Pad;
            case 4:
                return Android_Phone;
            case 5:
                return Android_Pad;
            case 6:
                return Web;
            default:
                return None;
        }
    }
}
