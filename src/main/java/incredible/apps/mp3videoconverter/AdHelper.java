/*
 * Wraps Facebook Audience Network ads for one screen. The activity constructor creates an
 * interstitial and starts loading it, and it fills the layout's banner container with a banner
 * when that container exists. Each time an interstitial is dismissed, loadInterstitialAd starts a
 * new load with a fresh listener, so showInterstitial can find a ready ad later. destroy releases
 * the banner and the interstitial. The static initializeAds sets up the SDK and turns on test
 * mode.
 */
package incredible.apps.mp3videoconverter;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

class AdHelper {
  private Activity activity;
  private AdView bannerView;
  private LinearLayout bannerContainer;
  private InterstitialAd interstitialAd;

  AdHelper(Activity activity) {
    this.activity = activity;
    bannerContainer = activity.findViewById(R.id.banner_container);

    // The load starts at construction so an ad has time to become ready before showInterstitial is
    // called.
    interstitialAd = new InterstitialAd(activity, "YOUR_INTERSTITIAL_PLACEMENT_ID");
    InterstitialAdListener listener = new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad ad) {
      }


      @Override
      public void onInterstitialDismissed(Ad ad) {
        // A new load starts after every dismissal, so the next showInterstitial call can find a
        // loaded ad.
        loadInterstitialAd();
      }

      @Override
      public void onError(Ad ad, AdError adError) {
      }


      @Override
      public void onAdLoaded(Ad ad) {
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    };
    interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
            .withAdListener(listener)
            .build());

    // Layouts without a banner_container view get the interstitial but no banner.
    if (bannerContainer != null) {
      loadBannerAd();
    }
  }


  /**
   * This constructor sets only the container; activity and interstitialAd stay null.
   * showRectangleBanner and destroyBanner work from the container and a passed context.
   */
  AdHelper(LinearLayout bannerContainer) {
    this.bannerContainer = bannerContainer;
  }


  private void loadBannerAd() {
    // Clearing the container first means the new banner replaces any earlier view instead of
    // stacking under it.
    bannerContainer.removeAllViews();
    bannerView = new AdView(activity, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
    bannerContainer.addView(bannerView);
    bannerView.loadAd();
  }


  private void loadInterstitialAd() {
    InterstitialAdListener listener = new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad ad) {
      }


      @Override
      public void onInterstitialDismissed(Ad ad) {
        loadInterstitialAd();
      }

      @Override
      public void onError(Ad ad, AdError adError) {
      }


      @Override
      public void onAdLoaded(Ad ad) {
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    };
    interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
            .withAdListener(listener)
            .build());
  }


  /**
   * Always returns true, so BaseActivity.canContinue is always true.
   */
  final boolean isAdsEnabled() {
    return true;
  }


  void destroy() {
    if (bannerView != null) {
      bannerView.destroy();
    }
    if (interstitialAd != null) {
      interstitialAd.destroy();
    }
  }


  void destroyBanner() {
    if (bannerContainer == null) {
      return;
    }
    bannerContainer.removeAllViews();
    if (bannerView != null) {
      bannerView.destroy();
    }
  }


  static void initializeAds(Context context) {
    AudienceNetworkAds.initialize(context);
    AdSettings.setTestMode(true);
    AdSettings.addTestDevice("");
  }


  void showRectangleBanner(Context context) {
    if (bannerContainer == null || context == null) {
      return;
    }
    // destroyBanner empties the container and destroys any earlier banner, so the rectangle ad
    // takes its place.
    destroyBanner();
    bannerView = new AdView(context, "YOUR_RECTANGLE_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
    bannerContainer.addView(bannerView);
    bannerView.loadAd();
  }


  boolean showInterstitial() {
    // An ad that is not loaded yet is skipped and false is returned, which lets BaseActivity keep
    // its counter and retry on a later result.
    if (interstitialAd.isAdLoaded()) {
      return interstitialAd.show();
    }
    return false;
  }

}
