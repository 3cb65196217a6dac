/*
 * Robolectric tests of the audio screen. Each test builds a real 12 s MP3 with ffmpeg in a
 * temporary folder, opens AudioPlayer on it through the result_file extra and drives its buttons.
 * Positions are read from the MediaPlayer that Robolectric records. The main looper is idled after
 * each step so posted work has run before the asserts.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import incredible.apps.mp3videoconverter.view.AlbumArtRotateView;
import incredible.apps.mp3videoconverter.view.MusicPlayerView;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule public final Host host = new Host();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every MediaPlayer created once open() has registered the listener lands here; index 0 is
     * taken as the screen's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<AudioPlayer> controller;
    private AudioPlayer activity;

    /** A 12 s tone, tagged with the title "Tone" when titled. */
    private File mp3(String name, boolean titled) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Needs an ffmpeg binary on the PATH; the lavfi sine source writes a 12 s tone.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=12"));
        if (titled) {
            cmd.addAll(List.of("-metadata", "title=Tone"));
            // Robolectric's retriever reads no tags itself: tell it the one ffmpeg wrote.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        }
        cmd.addAll(List.of("-y", file.getPath()));
        // A non-zero ffmpeg exit fails the test before the file is used.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    private void open(File file) {
        // Registered before the activity is built so the player made during setup is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(AudioPlayer.class, new Intent(RuntimeEnvironment.getApplication(),
                AudioPlayer.class).putExtra("result_file", file.getPath())).setup();
        activity = controller.get();
        // Runs work posted to the main thread during setup before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean playing() {
        return ((MusicPlayerView) activity.findViewById(R.id.music_player)).isPlaying();
    }

    /** Clicks a button and lets the player finish what it was asked; returns its position. */
    private int click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return players.get(0).getCurrentPosition();
    }

    @Test
    public void opensTitledMp3ShowsTitleAndTotalTimeAndPlays() throws Exception {
        open(mp3("x.mp3", true));
        assertEquals("Tone", text(R.id.txt_current_music));
        // The 12 s tone shows as minutes and seconds.
        assertEquals("00:12", text(R.id.txt_total_duration));
        assertTrue(playing());
    }

    @Test
    public void untitledFileShowsItsName() throws Exception {
        open(mp3("plain.mp3", false));
        // No title tag was registered, so the file name is shown.
        assertEquals("plain.mp3", text(R.id.txt_current_music));
    }

    @Test
    public void playButtonPausesAndPlaysAgain() throws Exception {
        open(mp3("x.mp3", false));
        click(R.id.btn_play);
        assertFalse(playing());
        click(R.id.btn_play);
        assertTrue(playing());
    }

    @Test
    public void nextAndPreviousMoveFiveSecondsWithinTheTrack() throws Exception {
        open(mp3("x.mp3", false));
        click(R.id.btn_play); // paused, so the position moves only by seeking
        int start = players.get(0).getCurrentPosition();
        int duration = players.get(0).getDuration();
        // Next adds 5000 ms and previous subtracts it. From start S the steps give S+5000, then S
        // again; two more steps back stop at 0. From 0, next gives 5000, then 10000, then stops at
        // the duration instead of 15000.
        assertEquals(start + 5000, click(R.id.btn_next));
        assertEquals(start, click(R.id.btn_prev));
        click(R.id.btn_prev);
        assertEquals(0, click(R.id.btn_prev));
        assertEquals(5000, click(R.id.btn_next));
        assertEquals(10000, click(R.id.btn_next));
        assertEquals(duration, click(R.id.btn_next));
    }

    @Test
    public void afterTheEndThePlayButtonPlaysAgain() throws Exception {
        open(mp3("x.mp3", false));
        click(R.id.btn_next);
        click(R.id.btn_next);
        click(R.id.btn_next);
        // Three 5 s steps from the start pass the 12 s end, so playback has stopped and the
        // current time reads the full length.
        assertFalse(playing());
        assertEquals("00:12", text(R.id.txt_current_duration));
        click(R.id.btn_play);
        assertTrue(playing());
    }

    @Test
    public void backLeavesAndThePlayerIsReleasedWhenTheScreenGoes() throws Exception {
        open(mp3("x.mp3", false));
        // Paused and played again: the cover turns.
        activity.findViewById(R.id.btn_play).performClick();
        // Unlike click(), these two clicks are not followed by an idle.
        activity.findViewById(R.id.btn_play).performClick();
        AlbumArtRotateView cover = activity.findViewById(R.id.cover);
        assertTrue(cover.isRunning());
        activity.findViewById(R.id.action_back).performClick();
        assertTrue(activity.isFinishing());
        // Driving the lifecycle to destroy reaches onDestroy, which must leave the player in the
        // END state and the cover stopped.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(cover.isRunning());
    }
}
