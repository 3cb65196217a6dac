/*
 * Reports through a four-way callback how a runtime permission request should go, without calling
 * requestPermissions itself. A per-permission flag in the "FILE" preferences defaults to true,
 * lets one request through, and is cleared right away. Below API 23 every permission counts as
 * granted.
 */
package incredible.apps.mp3videoconverter.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        void onPermissionDenied();

        void onShowRationale();

        void onPermissionRequested();
    }

    /**
     * Checks run in order: granted, then rationale, then first ask, otherwise denied. context must
     * be an Activity whenever the permission is missing, or the cast throws.
     */
    @SuppressLint("NewApi")
    public static void requestPermission(Context context, String permission, PermissionCallback callback) {

        if (lacksPermission(context, permission)) {
            if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                callback.onShowRationale();
            } else {
                if (shouldAskPermission(context, permission)) {
                    // Cleared before the callback, so a later call without rationale reports
                    // onPermissionDenied.
                    setPermissionFlag(context, permission, false);
                    callback.onPermissionRequested();
                } else {
                    callback.onPermissionDenied();
                }
            }
        } else {
            callback.onGranted();
        }
    }

    public static void setPermissionFlag(Context context, String permission, boolean shouldAsk) {
        // The permission name is used as the key.
        context.getSharedPreferences("FILE", Context.MODE_PRIVATE).edit().putBoolean(permission, shouldAsk).apply();
    }

    public static boolean shouldAskPermission(Context context, String permission) {
        return context.getSharedPreferences("FILE", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean lacksPermission(Context context, String permission) {
        return isRuntimePermissionSupported() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }
}
