/*
 * Maps each device kind to a label, a category number and a type id; BaseRequest puts the label
 * into its request tag. fromTypeId and fromCode turn a number back into a constant under two
 * different numberings, and each falls back to UNDEFINED. The CATEGORY_ and TYPE_ fields are
 * compile-time constants, which is why the entries can use them although they are declared below;
 * if they were made non-constant, the entries would read them before initialization.
 */
package braravik.core;

/**
 * 裝置種類 {@link DeviceType#category} and 類型 {@link DeviceType#typeId}
 */
public enum DeviceType {

    // 未定義
    UNDEFINED("undefined", DeviceType.CATEGORY_0, DeviceType.TYPE_NONE),

    // IPHONE and IPADs
    IPAD("iPad", DeviceType.CATEGORY_1, DeviceType.TYPE_0),
    /**
     * fromCode(1) returns this entry; IPAD and IPODTOUCH can only come back from fromTypeId.
     */
    IPHONE("iPhone", DeviceType.CATEGORY_1, DeviceType.TYPE_1),
    IPODTOUCH("iOS", DeviceType.CATEGORY_1, DeviceType.TYPE_6),

    // Android
    ANDROID("android", DeviceType.CATEGORY_2, DeviceType.TYPE_2),

    // Windows OS
    WINDOWS_METRO("win8", DeviceType.CATEGORY_3, DeviceType.TYPE_10),
    /**
     * WINDOWS_METRO, WINDOWS_RT and WINDOWS_PHONE share TYPE_10, and fromTypeId(10) returns only
     * WINDOWS_METRO.
     */
    WINDOWS_RT("winRT", DeviceType.CATEGORY_3, DeviceType.TYPE_10),
    WINDOWS_PHONE("winPhone", DeviceType.CATEGORY_3, DeviceType.TYPE_10),
    WINDOWS("win", DeviceType.CATEGORY_3, DeviceType.TYPE_5),

    // Mac OS
    MAC("mac", DeviceType.CATEGORY_4, DeviceType.TYPE_3),

    // Black Berry
    BLACKBERRY("bb", DeviceType.CATEGORY_5, DeviceType.TYPE_NONE),

    // Linux
    LINUX("linux", DeviceType.CATEGORY_6, DeviceType.TYPE_4),

    // chrome
    CHROME("chrome", DeviceType.CATEGORY_7, DeviceType.TYPE_8),

    // browser
    BROWSER("browser", DeviceType.CATEGORY_0, DeviceType.TYPE_NONE),

    // WebOS
    WEBOS("undefined", DeviceType.CATEGORY_0, DeviceType.TYPE_7),

    // MDS Gateway
    MDS_GATEWAY("undefined", DeviceType.CATEGORY_0, DeviceType.TYPE_9);


    /**
     * WEBOS and MDS_GATEWAY share the label "undefined" with UNDEFINED, so the label alone does
     * not identify an entry.
     */
    public final String label;
    public final int category;
    public final int typeId;

    DeviceType(String label, int category, int typeId) {
        this.label = label;
        this.category = category;
        this.typeId = typeId;
    }

    /**
     * BLACKBERRY and BROWSER have TYPE_NONE, so like any unknown id they come back as UNDEFINED,
     * and WINDOWS_RT and WINDOWS_PHONE come back as WINDOWS_METRO.
     */
    public static DeviceType fromTypeId(int typeId) {
        switch (typeId) {
            case TYPE_0:
                return IPAD;
            case TYPE_1:
                return IPHONE;
            case TYPE_2:
                return ANDROID;
            case TYPE_3:
                return MAC;
            case TYPE_4:
                return LINUX;
            case TYPE_5:
                return WINDOWS;
            case TYPE_6:
                return IPODTOUCH;
            case TYPE_7:
                return WEBOS;
            case TYPE_8:
                return CHROME;
            case TYPE_9:
                return MDS_GATEWAY;
            case TYPE_10:
                return WINDOWS_METRO;
            case TYPE_NONE:
            default:
                return UNDEFINED;
        }
    }

    /**
     * A numbering separate from typeId: 2 gives ANDROID in both, but 3 gives WINDOWS here while
     * fromTypeId(3) gives MAC; 0, negatives and anything above 7 give UNDEFINED.
     */
    public static DeviceType fromCode(int code) {
        switch (code) {
            case 1:
                return IPHONE;
            case 2:
                return ANDROID;
            case 3:
                return WINDOWS;
            case 4:
                return MAC;
            case 5:
                return BLACKBERRY;
            case 6:
                return LINUX;
            case 7:
                return CHROME;
            default:
                return UNDEFINED;
        }
    }

    // 類別定義
    public static final int CATEGORY_1    = 1;
    /**
     * CATEGORY_0 is shared by UNDEFINED, BROWSER, WEBOS and MDS_GATEWAY.
     */
    public static final int CATEGORY_2    = 2;
    public static final int CATEGORY_3    = 3;
    public static final int CATEGORY_4    = 4;
    public static final int CATEGORY_5    = 5;
    public static final int CATEGORY_6    = 6;
    public static final int CATEGORY_7    = 7;
    public static final int CATEGORY_0    = 0; // 未定義或不分類

    // Type IDs
    public static final int TYPE_0        = 0; // IPad
    public static final int TYPE_1        = 1; // IPhone
    public static final int TYPE_2        = 2; // Android
    public static final int TYPE_3        = 3; // Mac
    public static final int TYPE_4        = 4; // Linux
    public static final int TYPE_5        = 5; // Windows
    public static final int TYPE_6        = 6; // IPod touch
    public static final int TYPE_7        = 7; // WEBOS
    public static final int TYPE_8        = 8; // chrome
    public static final int TYPE_9        = 9; // MDS
    public static final int TYPE_10       = 10; // Windows 8
    public static final int TYPE_NONE     = 65535; // undefined

}
