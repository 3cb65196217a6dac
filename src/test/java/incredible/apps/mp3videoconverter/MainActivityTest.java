/*
 * Robolectric tests of the home screen. Its buttons launch the album, cutter and output screens,
 * and its theme picker stores an index and recreates the activity. The rating and pro dialogs come
 * back according to stored launch and timing counters. The prompting tests write those
 * SharedPreferences directly, under the same file and key names the app reads, and then call
 * RatingPrompter to apply its rules without real launches or waiting.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Clicks the view with that id and returns the intent the click started, or null if it started
	 * none; each call takes the next queued intent off the shadow.
	 */
	private static Intent click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void buttonsStartTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RectLayout reads its text and icon from the layout's attributes.
		assertEquals("Video to MP3", ((TextView) activity.findViewById(R.id.btn_video_to_mp3).findViewById(R.id.text)).getText().toString());

		Intent intent = click(activity, R.id.btn_video_to_mp3);
		assertEquals(VideoAlbumActivity.class.getName(), intent.getComponent().getClassName());
		// The converter and cutter buttons both open VideoAlbumActivity; only the _action extra
		// tells them apart, 12 from btn_video_to_mp3 and 13 from btn_video_cutter.
		assertEquals(12, intent.getIntExtra("_action", 0));
		intent = click(activity, R.id.btn_video_cutter);
		assertEquals(VideoAlbumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(13, intent.getIntExtra("_action", 0));
		intent = click(activity, R.id.btn_my_files);
		assertEquals(OutputActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void pickedThemeIsStoredAndRecreatesTheScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// A finger, not a key, picks the theme: no list item is focused.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		activity.findViewById(R.id.btn_theme).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.recycler);
		// Twelve swatches are offered, so index 3, picked below, is a valid position.
		assertEquals(12, grid.getAdapter().getCount());
		// Idling lets the grid lay out its children; before that, getChildAt can return null.
		shadowOf(Looper.getMainLooper()).idle();
		// The current theme's swatch is marked.
		assertTrue(grid.getChildAt(0).findViewById(R.id.theme_view).isSelected());
		assertFalse(grid.getChildAt(3).findViewById(R.id.theme_view).isSelected());

		// A null view is enough: performItemClick fires the grid's item listener for position 3,
		// as a tap would.
		grid.performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Default -1 makes a missing write fail instead of matching a stored value.
		assertEquals(3, activity.getSharedPreferences("_theme_pref", 0).getInt("_theme_index", -1));
		// The controller now holds a new instance, because applying the stored theme recreates the
		// activity.
		MainActivity recreated = controller.get();
		assertNotSame(activity, recreated);
		int color = ThemeHelper.getPrimaryColor(recreated);
		assertEquals(ThemeHelper.getPrimaryColorForIndex(recreated, 3), color);
		// Index 0 is the theme in use before the pick, so its colour must differ for this check to
		// prove the change took effect.
		assertNotEquals(ThemeHelper.getPrimaryColorForIndex(recreated, 0), color);
		// The rate button is tinted with the primary colour as a plain ColorDrawable.
		assertEquals(color, ((ColorDrawable) recreated.findViewById(R.id.btn_rate).getBackground()).getColor());
	}

	@Test
	public void rateWaitsForAStarAndLowRatingsLeadToFeedback() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btn_rate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The intro sweep ends at no stars.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		RatingBar bar = dialog.findViewById(R.id.rating_bar);
		Button rate = dialog.findViewById(R.id.btn_rate_now);
		assertEquals(0f, bar.getRating(), 0f);
		// Rate stays disabled until a star is chosen, so a zero rating cannot be submitted.
		assertFalse(rate.isEnabled());

		// What a tap on the third star does.
		bar.setRating(3);
		// The listener is called directly with fromUser true, as a touch reports it; setRating
		// above sets the value that the listener reads.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3, true);
		assertTrue(rate.isEnabled());
		// Three stars counts as a low rating: the button switches to the feedback label, and its
		// click leads to the feedback page rather than a store.
		assertEquals(activity.getString(R.string.btn_rate_feedback), rate.getText().toString());
		rate.performClick();
		// Two seconds cover any delay between the click, the dialog closing and the next screen
		// starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());

		LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		assertEquals("Send Feedback", ((TextView) page.findViewById(R.id.title_list)).getText().toString());
		// The feedback page loads the URL from the page extra into its WebView.
		assertEquals(intent.getStringExtra("page"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void ratingAndThenProDialogComeBackHoursAfterTheyWereLastShown() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Six hours back places both last-shown times well in the past, so both prompts are due on
		// the next launch.
		long sixHoursAgo = System.currentTimeMillis() - Duration.ofHours(6).toMillis();
		// Each dialog is recorded as shown once, after one launch; commit writes synchronously, so
		// the prompter reads these values.
		activity.getSharedPreferences("AppRater", 0).edit().putInt("app_launch_count", 1)
				.putInt("rate_presented", 1).putLong("last_rate_time", sixHoursAgo).commit();
		activity.getSharedPreferences("ProDialog", 0).edit()
				.putInt("pro_presented", 1).putLong("last_pro_time", sixHoursAgo).commit();
		// The second launch.
		RatingPrompter.recordAppLaunch(activity);

		// A prompter decides only from stored state, so a new instance sees what the previous call
		// saved and gives the turn to the other dialog.
		new RatingPrompter(activity).promptIfDue();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar));
		// The rating was just shown, so the pro dialog's turn comes next.
		new RatingPrompter(activity).promptIfDue();
		// The pro dialog is recognised by its items container, the rating dialog by its
		// rating_bar.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.items));
	}

	@Test
	public void proDialogMarksTheFeatureAsked() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// showProDialogAt(2) marks the item at index 2: only that item gets a ColorDrawable
		// background and the others keep none.
		new RatingPrompter(activity).showProDialogAt(2);
		LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.items);
		assertEquals(3, items.getChildCount());
		assertNull(items.getChildAt(1).getBackground());
		assertTrue(items.getChildAt(2).getBackground() instanceof ColorDrawable);
	}
}
