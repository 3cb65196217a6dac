// Stands in for Audience Network's com.facebook.ads.AdSettings (the SDK is not used here): the settings are ignored.
package com.facebook.ads;

/**
 * The SDK's AdSettings has more, such as clearTestDevices.
 */
public class AdSettings {
    public static void setTestMode(boolean testMode) {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
