// Stands in for Audience Network's com.facebook.ads.AdError (the SDK is not used here; no ad ever loads).
package com.facebook.ads;

/**
 * No code or message here, unlike the SDK's getErrorCode and getErrorMessage.
 */
public class AdError {
}
