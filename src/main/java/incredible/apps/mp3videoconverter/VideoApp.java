/*
 * Runs once per process before any activity: loads theme preferences, initialises ads, records a
 * launch for the rating prompt, installs a Picasso singleton extended with VideoRequestHandler,
 * and limits the video tool's logging to errors.
 */
package incredible.apps.mp3videoconverter;

import android.app.Application;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;
import incredible.apps.mp3videoconverter.media.VideoRequestHandler;
import incredible.inclib.processvideo.Incredibletool;
import incredible.inclib.processvideo.LogLevel;

public class VideoApp extends Application {

	public static boolean useLightTheme = true;
	public static final boolean debugEnabled = false;
	public static boolean featureEnabled = true;

	@Override
	public void onCreate() {
		super.onCreate();

		ThemeHelper.loadThemePrefs(getApplicationContext());

		AdHelper.initializeAds(getApplicationContext());

		RatingPrompter.recordAppLaunch(getApplicationContext());

		// Picasso accepts a singleton only once and before its first use, so this belongs here at
		// startup.
		Picasso.setSingletonInstance(
				new Picasso.Builder(getApplicationContext()).addRequestHandler(new VideoRequestHandler()).build());

		new Incredibletool().setLogLevel(LogLevel.ERRORS_ONLY);

	}

}
