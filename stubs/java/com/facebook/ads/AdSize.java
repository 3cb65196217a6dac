// Stands in for Audience Network's com.facebook.ads.AdSize (the SDK is not used here).
package com.facebook.ads;

/**
 * An enum here; the SDK's AdSize is a class with more sizes.
 */
public enum AdSize {
    BANNER_HEIGHT_50, RECTANGLE_HEIGHT_250
}
