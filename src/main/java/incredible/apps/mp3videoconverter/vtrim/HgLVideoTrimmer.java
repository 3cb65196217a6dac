/*
 * Trimming view built from view_video_trimmer. Two seek bars in milliseconds bound the span, and
 * each move seeks the video and refreshes the span and size texts. Playback of the span is watched
 * through TaskScheduler every 100 ms under this view's own tag. onSaveClicked checks the input and
 * hands the span, the estimated size and the destination path from FileUtils to the
 * OnTrimListener. The bars' range comes only from setMaxDuration.
 */
package incredible.apps.mp3videoconverter.vtrim;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.apps.mp3videoconverter.media.TaskScheduler;

import java.io.File;

/**
 * Shows a video and lets the user pick the span to keep with two bars, start above end, both in
 * milliseconds from 0 to the max duration. A tap on the video plays or pauses the span.
 */
public class HgLVideoTrimmer extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Receives the outcome of onSaveClicked: either the span and target path, or an error message.
	 */
	public interface OnTrimListener {
		void onTrim(int startTimeMs, int endTimeMs, long expectedSize, String destPath);

		void onError(String message);

		void onCancel();
	}

	private final VideoView videoView;
	private final SeekBar startBar;
	private final SeekBar endBar;
	private final TextView spanText;
	private final TextView infoText;
	// Key of the playback watcher in TaskScheduler, one per trimmer.
	private final String tag = "trimmer" + System.identityHashCode(this);

	private OnTrimListener listener;
	private File source;
	private int maxDuration;

	// Stops playback at the span's end and goes back to its start.
	private final Runnable playbackWatcher = new Runnable() {
		@Override
		public void run() {
			if (!videoView.isPlaying()) return;
			// Compared against the end bar's current value, so moving the end during playback
			// moves the stop point.
			if (videoView.getCurrentPosition() >= endBar.getProgress()) {
				videoView.pause();
				videoView.seekTo(startBar.getProgress());
			} else {
				// Polls again in 100 ms; the loop also ends once the video is no longer playing.
				TaskScheduler.postDelayed(tag, this, 100);
			}
		}
	};

	public HgLVideoTrimmer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.view_video_trimmer, this);
		videoView = findViewById(R.id.trim_video);
		startBar = findViewById(R.id.trim_start);
		endBar = findViewById(R.id.trim_end);
		spanText = findViewById(R.id.trim_span);
		infoText = findViewById(R.id.trim_info);
		startBar.setOnSeekBarChangeListener(this);
		endBar.setOnSeekBarChangeListener(this);
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});
	}

	private void togglePlayback() {
		if (videoView.isPlaying()) {
			videoView.pause();
			TaskScheduler.cancel(tag);
			return;
		}
		int position = videoView.getCurrentPosition();
		// Play starts from the span's start when the video sits before it, or at or after its end.
		if (position < startBar.getProgress() || position >= endBar.getProgress()) {
			videoView.seekTo(startBar.getProgress());
		}
		videoView.start();
		TaskScheduler.postDelayed(tag, playbackWatcher, 100);
	}

	public void setOnTrimVideoListener(OnTrimListener listener) {
		this.listener = listener;
	}

	public void setVideoURI(Uri uri) {
		// Only the URI's path is kept, as a File, for the size estimate and the save checks.
		source = new File(uri.getPath());
		videoView.setVideoURI(uri);
		updateText();
	}

	/** Resets the span to the whole video. */
	public void setMaxDuration(int maxDurationMs) {
		maxDuration = maxDurationMs;
		startBar.setMax(maxDurationMs);
		endBar.setMax(maxDurationMs);
		endBar.setProgress(maxDurationMs);
		startBar.setProgress(0);
		// Each bar change seeks the video to that bar's value, and the start's move to 0 reaches
		// onProgressChanged only if the start changed. This explicit seek therefore leaves the
		// video at 0 in every case.
		videoView.seekTo(0);
		updateText();
	}

	public void setVideoInformationVisibility(boolean visible) {
		infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The source's size in proportion to the picked span. */
	private long getExpectedSize() {
		if (source == null || maxDuration <= 0) return 0;
		// For example, a 10,000,000-byte file with a 60000 ms max and a 15000 ms span gives
		// 2,500,000 bytes. The product is a long because length() is.
		return source.length() * (endBar.getProgress() - startBar.getProgress()) / maxDuration;
	}

	private void updateText() {
		int start = startBar.getProgress();
		int end = endBar.getProgress();
		spanText.setText(FileUtils.formatDuration(start) + " - " + FileUtils.formatDuration(end)
				+ "  (" + FileUtils.formatDuration(end - start) + ")");
		infoText.setText(getContext().getString(R.string.size) + ": ~"
				+ FileUtils.formatFileSize(getExpectedSize(), false));
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// The start never passes the end: a bar pushed past the other stops at it.
		if (bar == startBar && progress > endBar.getProgress()) {
			// setProgress runs this method again with the clamped value, which passes the checks
			// and does the seek.
			bar.setProgress(endBar.getProgress());
			return;
		}
		if (bar == endBar && progress < startBar.getProgress()) {
			bar.setProgress(startBar.getProgress());
			return;
		}
		videoView.seekTo(progress);
		updateText();
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	public void onSaveClicked() {
		if (listener == null) return;
		if (source == null || !source.exists()) {
			listener.onError(getContext().getString(R.string.error_load_video));
			return;
		}
		int start = startBar.getProgress();
		int end = endBar.getProgress();
		// Equal bars are refused; the clamping in onProgressChanged keeps the end from falling
		// below the start.
		if (end <= start) {
			listener.onError("The end must come after the start");
			return;
		}
		videoView.pause();
		// Playback and its watcher stop before the listener takes over.
		TaskScheduler.cancel(tag);
		listener.onTrim(start, end, getExpectedSize(), FileUtils.getTrimmedVideoFile(source).getAbsolutePath());
	}

	/** Stops the playback. */
	public void release() {
		videoView.stopPlayback();
	}

	/** Drops the pending playback watcher. */
	public void destroy() {
		TaskScheduler.cancel(tag);
	}
}
