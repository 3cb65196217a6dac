// Stands in for Audience Network's com.facebook.ads.Ad (the SDK is not used here; no ad ever loads).
package com.facebook.ads;

/**
 * Declares nothing, unlike the SDK's Ad, which has destroy.
 */
public interface Ad {
}
