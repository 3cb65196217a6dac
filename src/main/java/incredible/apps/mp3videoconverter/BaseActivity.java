/*
 * Serves as the base class for the app's screens, covering ads, the storage permission flow and an
 * unsupported-device dialog. setContentView creates the AdHelper for the inflated layout, so
 * canContinue and showInterstitialAd must only be called after it. checkStoragePermission calls
 * requestPermission(22): when the permission is already held it calls permissionGranted at once.
 * Otherwise it asks through PermissionHelper, and the answer arrives in
 * onRequestPermissionsResult, which dispatches to the permissionGranted and permissionDenied hooks
 * that subclasses override. onActivityResult tries to show an interstitial on every third result.
 */
package incredible.apps.mp3videoconverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import incredible.apps.mp3videoconverter.media.PermissionHelper;
import incredible.apps.mp3videoconverter.media.ThemeHelper;

public abstract class BaseActivity extends Activity {

  private AdHelper mAdHelper;

  /**
   * This counter is static, so results from all subclasses share one count; it starts at 1.
   */
  private static int counter = 1;


  protected final boolean canContinue() {
    return mAdHelper.isAdsEnabled();
  }


  protected final void checkStoragePermission() {
    if (requestPermission(22)) {
      permissionGranted();
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Trace: counter is 1, and results one and two raise it to 3. The third result finds 3 % 3 ==
    // 0 and shows the ad, which resets counter to 1. If no ad was ready, counter stays at 3, so
    // each later result retries until one is shown.
    if (counter % 3 == 0) {
      boolean showed = showInterstitialAd();
      if (showed) {
        counter = 1;
      }
    } else {
      counter++;
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeHelper.applyTheme(this);
  }


  @Override
  protected void onDestroy() {
    // The null check covers a screen that was destroyed before setContentView ever ran.
    if (mAdHelper != null) {
      mAdHelper.destroy();
    }
    super.onDestroy();
  }


  @SuppressLint("NewApi")
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The decision rests on the permission's current state rather than on grantResults. A grant
    // with code 22 goes to permissionGranted(), and any other code goes to permissionGranted(int).
    // A denial goes to permissionDenied() whatever the code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      if (22 == requestCode) {
        permissionGranted();
      } else {
        permissionGranted(requestCode);
      }
    } else {
      permissionDenied();
    }
  }


  protected void permissionDenied() {
  }


  protected void permissionGranted() {
  }


  protected void permissionGranted(int requestCode) {
  }


  protected void prepareEmail(String subject) {
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      // The message/rfc822 type limits the chooser to apps that can send email.
      intent.setType("message/rfc822");
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, "Please write your message here & avoid to change subject");
      startActivity(Intent.createChooser(intent, "Send Email"));
    } catch (Exception err) {
    }
  }


  @SuppressLint("NewApi")
  protected final boolean requestPermission(final int requestCode) {
    // Before Android M, permissions are granted at install time, so no runtime request is needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      return true;
    }
    // Returning false tells the caller to wait; success is reported later through
    // onRequestPermissionsResult.
    PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {

      @Override
      public void onGranted() {
      }


      @Override
      public void onPermissionDenied() {
        // When PermissionHelper reports a denial, this dialog offers to open the app's system
        // settings page, where the user can grant the permission by hand.
        AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.permission_title).setMessage(R.string.permission_message).setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              intent.setData(Uri.fromParts("package", getPackageName(), null));
              startActivity(intent);
            } catch (Exception err) {
            }
          }
        }).setNegativeButton(android.R.string.cancel, null).create();
        if (dialog.getWindow() != null) {
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        }
        dialog.show();
      }


      @Override
      public void onShowRationale() {
        // Both the rationale and plain request paths pass the caller's requestCode. That code is
        // what onRequestPermissionsResult uses to choose between the two permissionGranted hooks.
        ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }


      @Override
      public void onPermissionRequested() {
        ActivityCompat.requestPermissions(BaseActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

    });
    return false;
  }


  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // A new AdHelper is built on each call, after the layout is inflated, so it can look up
    // banner_container in the new layout.
    mAdHelper = new AdHelper(this);
    // When the feature flag is off, the dialog's report button sends a support email and its exit
    // button finishes the activity.
    if (!VideoApp.featureEnabled) {
      AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.unsupported_title).setMessage(R.string.unsupported_message).setPositiveButton(R.string.btn_report, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          prepareEmail(getString(R.string.app_name) + "- Device Not Support");
        }
      }).setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          finish();
        }
      }).create();
      dialog.show();
    }
  }


  protected boolean showInterstitialAd() {
    return mAdHelper.showInterstitial();
  }

}
