/*
 * Videos named in the property go into the media database before MainActivity is set up, so its
 * first load sees them. The print method walks each window depth-first and prints only shown,
 * non-empty TextViews.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.MainActivity;
import incredible.apps.mp3videoconverter.VideoApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start (stands in for a user launching the app on a device):
 * mvn -q -B test -Dtest=Start -Dvideos=/path/a.mp4,/path/b.mp4
 * Robolectric creates VideoApp from the manifest; the host grants the storage permission, registers
 * the media database and adds the given videos to it; then MainActivity starts and what the home
 * screen shows (and a dialog over it) is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() {
        for (String path : System.getProperty("videos", "").split(",")) {
            if (!path.trim().isEmpty()) {
                Host.addVideo(new File(path.trim()));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("VideoApp.featureEnabled=" + VideoApp.featureEnabled);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
