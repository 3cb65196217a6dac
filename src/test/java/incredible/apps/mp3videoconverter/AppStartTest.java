/*
 * Robolectric test that the application starts as VideoApp and that the home screen comes up with
 * the feature flag set, not finishing and with no dialog showing.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void appAndHomeScreenComeUpWithTheNativeLibraries() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof VideoApp);
		// setup() takes the activity through create, start and resume, so any dialog from those
		// steps already exists here.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(VideoApp.featureEnabled);
		assertFalse(activity.isFinishing());
		// Without the native libraries, BaseActivity would show the unsupported-device dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The test passes when no dialog was ever made or when the latest one is hidden.
		assertTrue(dialog == null || !dialog.isShowing());
	}
}
