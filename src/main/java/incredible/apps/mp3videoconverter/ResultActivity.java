/*
 * Plays one video file, chosen through FilePicker, in a ResizeVideoView with a VideoController
 * overlay that calls back into this activity for position, duration, playback and full-screen
 * state. Playback waits for the storage permission: onPostCreate asks for it, permissionGranted
 * sets the source, the share action and touch handling, and onPrepared then hides the loading view
 * and starts playing. Full screen means a requested landscape orientation, and back first returns
 * to portrait before leaving. The "result_file" extra marks a freshly saved video: it changes the
 * title, skips relaunching MainActivity on back and may show a rating prompt.
 */
package incredible.apps.mp3videoconverter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.apps.mp3videoconverter.media.FilePicker;
import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;
import incredible.apps.mp3videoconverter.video.ResizeVideoView;
import incredible.apps.mp3videoconverter.video.VideoController;

import java.io.File;

public class ResultActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
		VideoController.PlaybackListener, MediaPlayer.OnCompletionListener {

	private ResizeVideoView videoView;
	private ImageView playIcon;
	private VideoController controls;
	private FrameLayout videoContainer;
	private int topBarColor;
	private View loadingView;

	private boolean completed;

	/**
	 * Returns the height in pixels of the default display as its metrics report it at the time of
	 * the call.
	 */
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Keeps the centre play icon and the controller in step with the player: the icon shows only
	 * while paused, and the controller is shown after either change.
	 */
	private void togglePlayback() {
		if (videoView.isPlaying()) {
			playIcon.setVisibility(View.VISIBLE);
			videoView.pause();
			controls.setPausedState();
		} else {
			playIcon.setVisibility(View.GONE);
			videoView.start();
			controls.setPlayingState();
		}
		controls.show();
	}

	@Override
	public boolean isFullScreen() {
		// Judged from the requested orientation, not the actual one, so it matches what
		// toggleFullScreen last asked for.
		return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean isComplete() {
		return this.completed;
	}

	@Override
	public boolean toggleFullScreen() {
		if (isFullScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Always reports the toggle as handled.
		return true;
	}

	@Override
	public void onControlsVisibilityChanged(boolean show) {
		if (findViewById(R.id.topbar) != null) {
			// Fades the top bar over 300 ms, in step with the controller.
			findViewById(R.id.topbar).animate().alpha(show ? 1.0f : 0.0f)
					.setDuration(300).start();
		}
	}

	@Override
	public int getBufferPercentage() {
		// Always reports no buffering.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// This getter and the two below fall back to 0 or false while videoView is null.
		return videoView != null ? videoView.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return videoView != null ? videoView.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return videoView != null ? videoView.isPlaying() : false;
	}

	@Override
	public void onBackPressed() {
		if (isFullScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// In full screen, back only restores portrait and the controller's normal layout, and
			// the activity stays open.
			controls.exitFullScreen();
		} else {
			if (!getIntent().hasExtra("result_file")) {
				// Without the "result_file" extra, MainActivity is started with CLEAR_TOP before
				// this activity finishes, so back lands on it.
				startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Set at the end of playback and cleared by onPrepared and start, so isComplete tells the
		// controller whether the video has finished.
		this.completed = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Transparent top bar in landscape, themed colour otherwise
		findViewById(R.id.topbar).setBackgroundColor(
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : topBarColor);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The controller layout is recomputed only when returning to portrait.
			controls.updateLayout();
		}
		// Refits the video to the new screen size, using the view's current width and height.
		videoView.adjustSize(getScreenWidth(ResultActivity.this), getScreenHeight(ResultActivity.this), videoView.getWidth(), videoView.getHeight());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		// Kept so the top bar can return to the theme colour after landscape has made it
		// transparent.
		topBarColor = ThemeHelper.getPrimaryColor(this);
		playIcon = findViewById(R.id.icon_video_play);
		if (getIntent().hasExtra("result_file")) {
			((TextView)findViewById(R.id.title_audio_cutter)).setText(R.string.video_saved);
		}

		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		playIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});
		videoView = findViewById(R.id.videoSurface);
		videoContainer = findViewById(R.id.videoSurfaceContainer);
		loadingView = findViewById(R.id.loading);

		VideoController.Builder cBuilder = new VideoController.Builder(this, this);
		cBuilder.setPauseIcon(R.drawable.ic_media_pause);
		cBuilder.setPlayIcon(R.drawable.ic_media_play);
		cBuilder.setShowControls(true);
		// The controller is attached to the video's container and reports back through this
		// activity as its PlaybackListener.
		controls = cBuilder.build(videoContainer);

		// The loading view stays visible until onPrepared hides it.
		loadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The permission is checked after onCreate, so every view that permissionGranted uses is
		// already bound.
		checkStoragePermission();
	}	

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (videoView != null) {
			loadingView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);

			controls.updateLayout();
			videoView.start();
			controls.setPlayingState();
			controls.show();
			completed = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void pause() {
		// Pauses only a video that is playing and shows the play icon; the controller's state is
		// left unchanged here.
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			playIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void permissionDenied() {
		onBackPressed();
	}

	@Override
	protected void permissionGranted() {
		final String path = FilePicker.getSelectedPath(this);
		// With no selected path there is nothing to play, so the activity leaves as if back were
		// pressed.
		if (path == null) {
			onBackPressed();
			return;
		}
		findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("video/*");
					// The share intent carries a Uri from FileUtils plus a read grant, so the
					// receiving app can open the file; playback below uses a plain file Uri
					// instead.
					Uri uri = FileUtils.getFileUri(getApplicationContext(), new File(path));
					share.putExtra(Intent.EXTRA_STREAM, uri);
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(share, getString(R.string.share_via)));
				} catch(Exception e) { }
			}
		});

		try {
			// The listeners are registered right after the source is set; onPrepared then starts
			// playback.
			videoView.setVideoURI(Uri.fromFile(new File(path)));
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (controls == null) return false;
				// In full screen a touch only shows or hides the controller; otherwise it toggles
				// play and pause and brings the controller up. Returning false leaves the event
				// unconsumed.
				if (isFullScreen()) {
					controls.toggleVisibility();
				} else {
					if (isPlaying()) {
						pause();
					} else {
						start();
					}
					controls.show();
				}
				return false;
			}
		});

		if (getIntent().hasExtra("result_file")) {
			// The rating prompt is considered only for a freshly saved file, and RatingPrompter
			// decides whether it is due.
			new RatingPrompter(ResultActivity.this).promptIfDue();
		}
	}

	@Override
	public void seekTo(int position) {
		if (videoView != null) {
			videoView.seekTo(position);
		}
	}

	@Override
	public void start() {
		if (videoView != null) {
			videoView.start();
			// Hides the play icon with INVISIBLE rather than GONE, so it keeps its layout space,
			// and clears the completed flag.
			playIcon.setVisibility(View.INVISIBLE);
			completed = false;
		}
	}
}
