package com.welmerio.sdk.billing.common;

import android.content.Context;

/**
 * Values shared across the SDK: the application context, the device's addresses and the user
 * that the app center signed in.
 */
public class SdkConfig {
    /**
     * Must be set before FileHelper.copyAssetFile or ServerUrls.getInstance. Without it the copy
     * returns false and no SSL context is built.
     */
    public static Context context;

    /** "0" until a user signs in: the start-up time-out reads it as "no user". */
    public static String appUserId = "0";
    public static String ystenId;
    public static long userId;
    public static String deviceId;

    public static String ip;
    public static String ethMac;
    public static String wifiMac;
    public static String needId;
}
