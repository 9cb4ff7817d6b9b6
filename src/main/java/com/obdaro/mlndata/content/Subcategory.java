package com.obdaro.mlndata.content;

/**
 * Device flags are distinct powers of two so several fit in one int; iPhone plus iPad is 1 | 4 =
 * 5.
 */
public interface Subcategory extends ContentStructureElement, FeedPathProvider {

    /** Bitflag for boolean service provider - iPhone */
    int SUPPORTS_IPHONE = 1;

    /** Bitflag for boolean service provider - Android */
    int SUPPORTS_ANDROID = 2;

    /** Bitflag for boolean service provider - iPad */
    int SUPPORTS_IPAD = 4;

    /** Bitflag for boolean service provider - OTT */
    int SUPPORTS_OTT = 8;

    /** Check a boolean for service provider - iPhone */
    public static final String SUPPORTS_IPHONE_TAG = "iphone";
    /** Check a boolean for service provider - Android */
    public static final String SUPPORTS_ANDROID_TAG = "android";
    /** Check a boolean for service provider - iPad */
    public static final String SUPPORTS_IPAD_TAG = "ipad";
    /** Check a boolean for service provider - OTT */
    public static final String SUPPORTS_OTT_TAG = "ott";

    @interface SupportTag {}

    SubcategoryType getSubcategoryType();

    @SupportTag
    int getSupportedDevices();
    /**
     * Takes one of the *_TAG strings, not a flag value.
     */
    boolean supportsDevice(@SupportTag String type);

    boolean isMetered();

    Category getParent();

}
