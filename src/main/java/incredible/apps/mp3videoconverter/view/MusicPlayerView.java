/*
 * Composite player screen that inflates its controls and drives an AudioPlayer2 handed in through
 * loadTrack. The play button's tag holds the current state: the ic_media_pause id while playing,
 * ic_media_play otherwise. Both the button and a tap on the arc seek bar toggle on that tag. While
 * playing, progressUpdater reposts itself every second to move the seek bar and the time text. The
 * seek bar max is the track duration in milliseconds, so a drag's progress goes straight to
 * seekTo. The album art spins fast during a drag and returns to normal speed after it.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.R;

public class MusicPlayerView extends LinearLayout implements
        OnClickListener, ArcSeekBar.OnSeekBarChangeListener {
    /**
     * Bound to the thread that builds the view; it schedules progressUpdater.
     */
    private Handler handler = new Handler();
    /**
     * Set by loadTrack and cleared by release; progressUpdater and the play button check it.
     */
    private boolean prepared;
    private AudioPlayer2 player;
    private TextView currentDurationView, totalDurationView, titleView, artistView;
    private AlbumArtRotateView albumArt;
    private PlayStateListener playStateListener;
    private ImageView playButton;
    private ArcSeekBar seekBar;
    private ImageView nextButton, prevButton;
    /**
     * Side length in pixels that album art bitmaps are scaled to; initViews replaces it.
     */
    private int coverSize = 300;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the update chain without reposting.
            if (!prepared || player == null) {
                // player is reset
                return;
            }
            // Reposts only while playing, so a pause ends the loop until showPlaying starts it
            // again.
            if (player.isPlaying()) {
                int currentPos = player.getCurrentPosition();
                // A drag keeps its position on the bar until the finger lifts and seeks.
                if (!seekBar.dragging)
                    updateCurrentTime(currentPos);
                handler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void initViews() {
        inflate(getContext(), R.layout.include_music_player, this);
        nextButton = findViewById(R.id.btn_next);
        prevButton = findViewById(R.id.btn_prev);
        playButton = findViewById(R.id.btn_play);
        albumArt = findViewById(R.id.cover);
        artistView = findViewById(R.id.txt_current_artist);
        artistView.setText("");
        totalDurationView = findViewById(R.id.txt_total_duration);
        currentDurationView = findViewById(R.id.txt_current_duration);
        titleView = findViewById(R.id.txt_current_music);
        seekBar = findViewById(R.id.progress);
        // The tag starts in the play state.
        playButton.setTag(android.R.drawable.ic_media_play);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The seek bar is a square at 40% of the screen height and the art one at 35%, so the art
        // sits inside the arc; a 2000 px tall screen gives 800 and 700. The casts require both
        // views to sit in a RelativeLayout.
        int rotationSize = (int) (0.4f * getResources().getDisplayMetrics().heightPixels);
        RelativeLayout.LayoutParams rotationLayoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        rotationLayoutParams.width = rotationSize;
        rotationLayoutParams.height = rotationSize;
        seekBar.setLayoutParams(rotationLayoutParams);

        int size = (int) (0.35f * getResources().getDisplayMetrics().heightPixels);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        coverSize = size;
        albumArt.setLayoutParams(layoutParams);
    }

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void showControls() {
        playButton.setVisibility(VISIBLE);
        nextButton.setClickable(true);
        prevButton.setClickable(true);
    }

    private void resetProgress() {
        seekBar.setProgress(0);
        currentDurationView.setText(getContext().getString(R.string.play_initial_time));
        totalDurationView.setText(getContext().getString(R.string.play_initial_time));
    }

    private void hideControls() {
        playButton.setVisibility(GONE);
        nextButton.setClickable(false);
        prevButton.setClickable(false);
    }

    @Override
    public void onTap() {
        // A tap on the arc toggles like the play button, but without the prepared check.
        if (playButton.getTag().equals(android.R.drawable.ic_media_pause)) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    public void onStartTrackingTouch(ArcSeekBar seekBar) {
        // The art spins fast while a drag is in progress.
        albumArt.spinFast();
    }


    @Override
    public void onProgressChanged(ArcSeekBar seekBar, int progress, boolean fromUser) {
        // progress is in milliseconds because setTotalDuration made the duration the seek bar max.
        if (fromUser && player != null) {
            albumArt.resetSpeed(player.isPlaying());
            player.seekTo(progress);
        }
    }

    public void loadTrack(AudioPlayer2 player) {
        // Controls stay hidden until setTotalDuration shows them, or until the catch shows them
        // after a failure.
        hideControls();
        try {
            this.player = player;
            this.player.setCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlaybackComplete();
                }
            });
            // Set before the duration is read, so it stays true even if a later step throws.
            prepared = true;
            int totalDuration = this.player.getDuration();
            setTotalDuration(totalDuration);

            // Scaled to the square cover size without filtering.
            if (this.player.getAlbumArt() != null)
                albumArt.setImageBitmap(Bitmap.createScaledBitmap(this.player.getAlbumArt(),
                        coverSize, coverSize, false));

            showTitle(player.getTitle());
            artistView.setText(this.player.getArtist());
        } catch (Exception e) {
            showControls();
            e.printStackTrace();
        }
    }

    public boolean isPlaying(){
        // Needs a loaded player; with player still null the call throws NullPointerException.
        return player.isPlaying();
    }

    public void release() {
        if (player != null) {
            try {
                player.stopPlayback();
                player.release();
                // Cleared only when both calls succeed; the progress display is reset either way.
                prepared = false;
            } catch (Exception e) {
            }
            resetProgress();
        }
    }

    public void seekForward() {
        hideControls();
        try {
            // Five seconds ahead, capped at the end: at 58000 of 60000 ms the target is 63000,
            // capped to 60000.
            int position = player.getCurrentPosition() + 5000;
            int total = player.getDuration();
            player.seekTo((position < total) ? position : total);
            showControls();
        } catch (Exception e) {
            showControls();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Play and pause need a loaded track; next and previous seek by five seconds.
        if (prepared && view.getId() == R.id.btn_play) {
            if (playButton.getTag().equals(android.R.drawable.ic_media_pause)) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
        if (view.getId() == R.id.btn_next)
            seekForward();
        if (view.getId() == R.id.btn_prev)
            seekBackward();
    }


    public void onPlaybackComplete() {
        // Fills the bar to the end and shows the total time.
        updateCurrentTime(seekBar.getMax());
        showPaused();
    }

    public void showPaused() {
        albumArt.stop();
        if (playStateListener != null) {
            // Reports the player's own state rather than a fixed false.
            playStateListener.onPlayStateChanged(isPlaying());
        }
        playButton.setImageResource(R.drawable.play_icon);
        playButton.setTag(android.R.drawable.ic_media_play);
        // Removing the callback ends the update loop.
        handler.removeCallbacks(progressUpdater);
    }

    public void showPlaying() {
        showControls();
        albumArt.start();
        playButton.setImageResource(R.drawable.pause_icon);
        playButton.setTag(android.R.drawable.ic_media_pause);
        // Removing it first keeps only one pending update chain when play is pressed again.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(isPlaying());
        }
    }

    public void setTotalDuration(int duration) {
        showControls();
        resetProgress();
        // E.g. 754000 ms is 754 s, shown as 12:34. Minutes are not wrapped into hours, so 3725000
        // ms shows 62:05.
        long seconds = duration / 1000;
        int minutes = (int) (seconds / 60);
        int secs = (int) (seconds % 60);
        final String totalDuration =
                ((minutes < 10) ?
                        ("0" + minutes)
                        : (minutes + ""))
                        + ":"
                        + ((secs < 10) ? ("0" + secs) : ("" + secs));
        // From here on, the seek bar counts in milliseconds.
        seekBar.setMax(duration);
        // Posted, so the text is set on the view's thread after the current work finishes.
        totalDurationView.post(new Runnable() {
            @Override
            public void run() {
                totalDurationView.setText(totalDuration);
            }
        });

    }

    public void setPlayStateChange(PlayStateListener listener) {
        this.playStateListener = listener;
    }

    public interface PlayStateListener {
        void onPlayStateChanged(boolean isPlaying);
    }


    public void updateCurrentTime(long position) {
        long seconds = position / 1000;
        int minutes = (int) (seconds / 60);
        int secs = (int) (seconds % 60);
        String timeMin = (((minutes < 10) ?
                ("0" + minutes)
                : (minutes + "")));
        String timeSec = ((secs < 10) ? ("0" + secs) : ("" + secs));
        seekBar.setProgress((int)position);
        currentDurationView.setSelected(false);
        currentDurationView.setText(String.valueOf(timeMin + ":" + timeSec));
    }


    public void pausePlayback() {
        // Does nothing when the player is already paused, and the button state is left as it is.
        if (player.isPlaying()) {
            player.pause();
            showPaused();
        }
    }


    public void startPlayback() {
        hideControls();
        try {
            player.start();
            showPlaying();
        } catch (NullPointerException e) {
            showControls();
            e.printStackTrace();
        }
    }


    public void seekBackward() {
        hideControls();
        try {
            int position = player.getCurrentPosition() - 5000;
            // Five seconds back, floored at 0.
            player.seekTo((position > 0) ? position : 0);
            showControls();
        } catch (Exception e) {
            showControls();
            e.printStackTrace();
        }
    }

    public void showTitle(final String title) {
        // The selected state lets the title scroll if its layout uses marquee ellipsizing.
        titleView.setSelected(true);
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }
}
