/*
 * Robolectric tests of what the album screen and the home screen check before they load: the
 * storage permission request, the app settings offer after a refusal, and the dialog shown when
 * the native feature flag is off. Each test builds real activities under the Host rule and clicks
 * the dialog buttons. It then idles the main looper so the posted click handlers run before the
 * assertions.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Permission the album screen asks for; whether it is denied or granted on the shadow
	 * application decides which path setup() takes.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@Test
	public void storagePermissionIsAskedOnceThenSettingsAreOfferedAndAGrantLoads() {
		// Denied before the first activity is built, so setup() requests the permission instead of
		// loading the list.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
		VideoAlbumActivity first = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
		assertEquals(STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
		// Replays the system's answer as a refusal, using request code 22, the code the activity
		// is expected to accept; a refusal must finish the screen.
		first.onRequestPermissionsResult(22, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(first.isFinishing());

		// Asked once already and no rationale: the app's settings page is offered instead.
		VideoAlbumActivity second = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.getString(R.string.permission_title), shadowOf(dialog).getTitle().toString());
		// Clears the intents queued so far, so the next started activity read below is the one the
		// positive button launched.
		shadowOf(second).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());

		// Granted there, the answer lets the screen load.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Granted on the shadow application as well as in the result array, so the result and any
		// later permission check agree.
		second.onRequestPermissionsResult(22, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(second.isFinishing());
		// No videos were added, so a finished load ends at the no_files message; this text proves
		// the screen loaded rather than stayed blocked.
		assertEquals(second.getString(R.string.no_files), ((TextView) second.findViewById(R.id.empty_text)).getText().toString());
	}

	@Test
	public void withoutTheNativeLibrariesTheUnsupportedDialogLetsTheUserLeave() {
		// featureEnabled is a static flag shared by every test in the JVM; the finally block
		// restores it so later tests see the feature as present.
		VideoApp.featureEnabled = false;
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.unsupported_title), shadowOf(dialog).getTitle().toString());
			// The negative button is the way out; idling runs its handler before isFinishing is
			// checked.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		} finally {
			VideoApp.featureEnabled = true;
		}
	}
}
