/*
 * Tests of the video trimmer on real media made by the ffmpeg command-line tool, which must be on
 * PATH. A synthetic clip is generated in a temporary folder and trimmed through the activity's
 * seek bars and save action. The output's duration and title tag are then read with ffprobe. The
 * result is opened in ResultActivity to check sharing and tap-to-pause. Two more tests cover an
 * empty span and a file that is not a video.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.VideoView;
import android.widget.SeekBar;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {
    @Rule public final Host host = new Host();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a command and returns what it prints; fails the test when it fails. */
    public static String run(String... command) throws Exception {
        // stderr is merged into stdout, so a failure message carries the tool's errors; the output
        // is read to the end before waitFor, so a full pipe cannot stall the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // A nonzero exit code fails the test, with the printed output as its message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    public static double durationSeconds(String path) throws Exception {
        // csv=p=0 prints the bare value, such as 2.000000, which parses directly as a double.
        return Double.parseDouble(run("ffprobe", "-v", "quiet", "-show_entries", "format=duration", "-of", "csv=p=0", path));
    }

    @Test
    public void cutsTheSpanAndPlaysAndSharesTheResult() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        // Five seconds of test pattern at 25 fps with a sine audio track; -g 25 puts a keyframe
        // every 25 frames, one per second.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=160x120:rate=25", "-f", "lavfi",
                "-i", "sine=duration=5", "-c:v", "mpeg4", "-g", "25", "-c:a", "aac", video.getPath());
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent().setData(Uri.fromFile(video))).setup().get();

        ((SeekBar) trim.findViewById(R.id.trim_end)).setProgress(3000);
        ((SeekBar) trim.findViewById(R.id.trim_start)).setProgress(1000);
        // The seek bars set above are in milliseconds: 1000 to 3000 is the two-second span checked
        // below, within 0.2 s.
        trim.findViewById(R.id.action_save).performClick();
        // Waits up to sixty seconds for the work that save started; false means it did not finish
        // in time.
        assertTrue(Host.finishTasks(60000));

        Intent result = shadowOf(trim).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        String output = result.getStringExtra("result_file");
        // The output keeps the input's base name with _trim_ appended and goes into the TrimVideo
        // folder.
        assertTrue(output, output.endsWith("Video2MP3Converter/TrimVideo/clip_trim_.mp4"));
        assertEquals(2.0, durationSeconds(output), 0.2);
        // The title tag written into the file is the output's base name.
        assertEquals("clip_trim_", run("ffprobe", "-v", "quiet", "-show_entries", "format_tags=title", "-of", "csv=p=0", output));

        ResultActivity player = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        player.findViewById(R.id.action_share).performClick();
        // Share starts a chooser; the intent it wraps is the actual send.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Prepared, the video plays; a tap on it pauses it, and the next tap plays it again.
        VideoView screen = player.findViewById(R.id.videoSurface);
        // Preparation is simulated by calling the listener the activity registered, with a null
        // player; playback must start at that point.
        shadowOf(screen).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
        // Each single ACTION_DOWN toggles playback, so two taps return to playing.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(player.isPlaying());
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player.isPlaying());
    }

    @Test
    public void refusesAnEmptySpan() throws Exception {
        File video = new File(tmp.getRoot(), "clip.mp4");
        // A two-second clip with no audio track is enough for this test.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25", "-c:v", "mpeg4", video.getPath());
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent().setData(Uri.fromFile(video))).setup().get();

        ((SeekBar) trim.findViewById(R.id.trim_end)).setProgress(0);
        // With the end bar at 0 the span is empty, so save must refuse.
        trim.findViewById(R.id.action_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No service is started for an empty span; the error dialog shows the save_error_convert
        // message instead.
        assertNull(shadowOf(trim.getApplication()).getNextStartedService());
        assertEquals(trim.getString(R.string.save_error_convert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void closesWhenTheDurationCannotBeRead() throws Exception {
        File video = tmp.newFile("broken.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Four arbitrary bytes are not a readable video, so the duration lookup fails.
            out.write(new byte[]{1, 2, 3, 4});
        }
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent().setData(Uri.fromFile(video))).setup().get();

        assertTrue(ShadowToast.showedToast(trim.getString(R.string.error_load_video)));
        assertTrue(trim.isFinishing());
    }
}
