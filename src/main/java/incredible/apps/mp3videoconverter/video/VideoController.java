/*
 * Builds a bottom bar of playback controls at construction and drives it from a PlaybackListener
 * that stands for the player. Clicks and drags call into the listener. show() makes the bar
 * visible and starts two Handler jobs on one queue: a progress refresh every 500 ms and a hide
 * after 3 s. hide() stops both. A drag on the seek bar sets the dragging flag, which holds off
 * both hiding and refreshing until the finger lifts.
 */
package incredible.apps.mp3videoconverter.video;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.media.FileUtils;

/**
 * Playback controls laid over a FrameLayout: play/pause, a seek bar with the current and total
 * time and, when asked for, a full-screen button. show() keeps them up for a few seconds.
 */
public class VideoController {

    /**
     * The controller reads the player through these callbacks. Only the first eight must be
     * implemented; the defaults report not paused, not looping and not complete, and ignore
     * full-screen and visibility changes.
     */
    public interface PlaybackListener {
        int getDuration();
        int getCurrentPosition();
        boolean isPlaying();
        void pause();
        void seekTo(int pos);
        boolean isFullScreen();
        void start();
        int getBufferPercentage();
        default boolean isPaused() { return false; }
        default void setFullScreen(boolean fullScreen) { }
        default boolean isLooping() { return false; }
        default boolean isComplete() { return false; }
        default boolean toggleFullScreen() { return false; }
        default void onControlsVisibilityChanged(boolean show) { }
    }

    /**
     * showControls adds the full-screen button; the play and pause icons default to the platform's
     * media icons.
     */
    public static class Builder {
        private final Context context;
        private final PlaybackListener listener;
        private int playIcon = android.R.drawable.ic_media_play;
        private int pauseIcon = android.R.drawable.ic_media_pause;
        private boolean showControls;

        public Builder(Context context, PlaybackListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setPlayIcon(int resId) { playIcon = resId; return this; }

        public Builder setPauseIcon(int resId) { pauseIcon = resId; return this; }

        public Builder setShowControls(boolean show) { showControls = show; return this; }

        public VideoController build(FrameLayout container) {
            return new VideoController(this, container);
        }
    }

    private static final int TIMEOUT = 3000;
    private final PlaybackListener listener;
    private final int playIcon, pauseIcon;
    private final LinearLayout bar;
    private final ImageButton pauseButton;
    private final SeekBar seekBar;
    private final TextView currentTime, endTime;
    /**
     * Created on the constructing thread's Looper, so the controller must be built on a thread
     * that has one.
     */
    private final Handler handler = new Handler();
    /**
     * True while the user's finger is on the seek bar.
     */
    private boolean dragging;

    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Re-posts itself only while the bar is visible, so the loop ends once the bar hides.
            if (isShowing())
                handler.postDelayed(this, 500);
        }
    };

    private VideoController(Builder b, FrameLayout container) {
        Context c = b.context;
        listener = b.listener;
        playIcon = b.playIcon;
        pauseIcon = b.pauseIcon;
        bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x99000000);
        pauseButton = new ImageButton(c);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.isPlaying()) {
                    listener.pause();
                    // The button flips its icon itself rather than waiting for the listener to
                    // report the new state.
                    setPausedState();
                } else {
                    listener.start();
                    setPlayingState();
                }
                show();
            }
        });
        currentTime = timeView(c);
        endTime = timeView(c);
        seekBar = new SeekBar(c);
        // The seek bar works in thousandths of the duration, whatever the media's length.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                // Long arithmetic is needed because duration times 1000 overflows int above about
                // 35.8 minutes. For example, a 120000 ms duration at progress 250 seeks to 30000
                // ms.
                int position = (int) ((long) listener.getDuration() * progress / 1000);
                listener.seekTo(position);
                currentTime.setText(FileUtils.formatDuration(position));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                dragging = true;
                // Keeps the bar on screen for the whole drag; onStopTrackingTouch restarts the 3 s
                // countdown through show().
                handler.removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                show();
            }
        });
        bar.addView(pauseButton);
        bar.addView(currentTime);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(endTime);
        if (b.showControls) {
            ImageButton fullScreenButton = new ImageButton(c);
            fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
            fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.toggleFullScreen();
                    show();
                }
            });
            bar.addView(fullScreenButton);
        }
        bar.setVisibility(View.GONE);
        container.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // This calls listener.isPlaying() already during build, so the listener must answer from
        // the start.
        updatePausePlay();
    }

    private static TextView timeView(Context c) {
        TextView view = new TextView(c);
        view.setTextColor(Color.WHITE);
        view.setPadding(8, 0, 8, 0);
        view.setText(FileUtils.formatDuration(0));
        return view;
    }

    public boolean isShowing() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (!isShowing()) {
            bar.setVisibility(View.VISIBLE);
            listener.onControlsVisibilityChanged(true);
        }
        updatePausePlay();
        // Removing before posting keeps a single refresh loop and a single hide timer however
        // often show() is called.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        handler.removeCallbacks(hider);
        handler.postDelayed(hider, TIMEOUT);
    }

    public void hide() {
        // Refused during a drag so the bar stays up under the finger.
        if (dragging || !isShowing())
            return;
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hider);
        bar.setVisibility(View.GONE);
        listener.onControlsVisibilityChanged(false);
    }

    public void toggleVisibility() {
        if (isShowing())
            hide();
        else
            show();
    }

    private void updateProgress() {
        // Skipped during a drag so the refresh does not pull the thumb away from the finger.
        if (dragging)
            return;
        int position = listener.getCurrentPosition();
        int duration = listener.getDuration();
        // A zero duration leaves the thumb where it was; 30000 of 120000 ms gives 250.
        if (duration > 0)
            seekBar.setProgress((int) (1000L * position / duration));
        // The buffer percentage of 0 to 100 is scaled to the same 0 to 1000 range.
        seekBar.setSecondaryProgress(listener.getBufferPercentage() * 10);
        currentTime.setText(FileUtils.formatDuration(position));
        endTime.setText(FileUtils.formatDuration(duration));
    }

    public void updatePausePlay() {
        if (listener.isPlaying())
            setPlayingState();
        else
            setPausedState();
    }

    public void setPlayingState() {
        pauseButton.setImageResource(pauseIcon);
    }

    public void setPausedState() {
        pauseButton.setImageResource(playIcon);
    }

    /** Brings the controls in line with the player and the screen after a size change. */
    public void updateLayout() {
        updatePausePlay();
        updateProgress();
        bar.requestLayout();
    }

    public void exitFullScreen() {
        // Refreshes the icon and times first, then shows the bar and restarts its timers.
        updateLayout();
        show();
    }
}
