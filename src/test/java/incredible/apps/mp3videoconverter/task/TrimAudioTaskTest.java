/*
 * Runs TrimAudioTask and TrimVideoTask as Groundy services under Robolectric, where the Host rule
 * delivers each queued start and finishTasks drives the services until none runs or waits. One
 * test queues cuts that lack an output and checks that they end without any exception reaching the
 * default uncaught-exception handler. The other encodes a 5-second tone with ffmpeg, cuts it, and
 * checks both the new file's length and its row in the audio table.
 */
package incredible.apps.mp3videoconverter.task;

import static incredible.apps.mp3videoconverter.TrimVideoActivityTest.durationSeconds;
import static incredible.apps.mp3videoconverter.TrimVideoActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.telly.groundy.Groundy;

import host.Host;
import incredible.apps.mp3videoconverter.media.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrimAudioTaskTest {
    @Rule public final Host host = new Host();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCutThatThrowsFailsWithoutCrashingTheApp() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects every exception that escapes a thread instead of letting it crash the app; the
        // handler found before is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // No "output": the cut throws.
            Groundy.create(TrimAudioTask.class).arg("title", "x").arg("input", "in.mp3").queueUsing(RuntimeEnvironment.getApplication());
            // This cut lacks an output too, so both task types are checked in one run.
            Groundy.create(TrimVideoTask.class).arg("title", "x").arg("input", "in.mp4").queueUsing(RuntimeEnvironment.getApplication());
            // Waits up to 60 s of real time; false means a service was still running or queued.
            assertTrue(Host.finishTasks(60000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void cutsTheSpanAndRegistersItAsAudio() throws Exception {
        File song = new File(tmp.getRoot(), "song.mp3");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=5", "-c:a", "libmp3lame", song.getPath());
        File output = FileUtils.getTrimmedMp3File(song, ".mp3");

        // Keeps 1000 to 3000 ms of the 5-second tone, so both the file and its row should last 2
        // s.
        Groundy.create(TrimAudioTask.class).arg("title", "song_trim").arg("input", song.getPath())
                .arg("output", output.getPath()).arg("start", 1000).arg("end", 3000)
                .arg("max", 100).arg("expectedSize", song.length() / 2).queueUsing(RuntimeEnvironment.getApplication());
        assertTrue(Host.finishTasks(60000));

        assertEquals(2.0, durationSeconds(output.getPath()), 0.2);
        // The audio table holds only rows inserted as audio, so an output registered under another
        // type leaves the cursor empty and moveToFirst fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.DATA + "=?", new String[]{output.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("audio/mpeg", c.getString(0));
            // Exactly 2000 ms with no tolerance, unlike the file check above.
            assertEquals(2000, c.getLong(1));
        }
    }
}
