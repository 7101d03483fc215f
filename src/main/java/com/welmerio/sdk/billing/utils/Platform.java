/*
 * Holds the SDK version string that GameOpenActivity logs at startup.
 */
package com.welmerio.sdk.billing.utils;

public class Platform {

    public static final String isVersion = "V1.3.3.9";

}
