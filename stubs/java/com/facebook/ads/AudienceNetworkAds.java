// Stands in for Audience Network's com.facebook.ads.AudienceNetworkAds (the SDK is not used here): initializing does nothing.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
