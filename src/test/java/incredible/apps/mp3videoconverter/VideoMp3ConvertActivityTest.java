/*
 * Tests of video-to-audio conversion, with real clips made by ffmpeg and outputs checked with
 * ffprobe. The activity is opened with the result_file and duration extras that the album passes.
 * convert() saves, waits for the background task, accepts the success dialog and returns the path
 * handed to AudioPlayer. Outputs go to Video2MP3Converter/ConveredMp3 with a _convert suffix, and
 * later ones add a counter. Other tests cover the bitrate and format settings, a silent video, the
 * tag dialog, the background notification, ProgressAlertDialog's progress and the AudioFormats
 * fallback.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import incredible.apps.mp3videoconverter.media.AudioFormats;

@RunWith(RobolectricTestRunner.class)
public class VideoMp3ConvertActivityTest {
    @Rule public final Host host = new Host();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a two-second 64x48 test clip, with a sine track when audio is true; -shortest ends the
     * file with the shorter input and -y replaces the previous clip.
     */
    private File video(boolean audio) throws Exception {
        File file = new File(tmp.getRoot(), "clip.mp4");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "quiet", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=64x48:rate=10"));
        if (audio)
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=2", "-shortest"));
        cmd.addAll(Arrays.asList("-y", file.getPath()));
        // inheritIO sends ffmpeg's output to the test log; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /** Opened as a tap on the video in the album opens it. */
    private VideoMp3ConvertActivity open(File video) throws Exception {
        // 2000 ms matches the two-second clip that video() generates.
        return Robolectric.buildActivity(VideoMp3ConvertActivity.class, new Intent()
                .putExtra("result_file", video.getPath()).putExtra("duration", 2000L)).setup().get();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles so the handler posted by the button runs before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves, waits for the task, answers yes to the success dialog; returns the file the player gets. */
    private static String convert(VideoMp3ConvertActivity activity) throws Exception {
        activity.findViewById(R.id.action_save).performClick();
        // Allows thirty seconds for the conversion.
        assertTrue(Host.finishTasks(30000));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.save_success_convert), shadowOf(done).getMessage().toString());
        // Yes on the success dialog starts the player with the output path.
        click(done, DialogInterface.BUTTON_POSITIVE);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), player.getComponent().getClassName());
        return player.getStringExtra("result_file");
    }

    private static String probe(String path) throws Exception {
        // Prints the codec and bit rate of the first audio stream as codec,bitrate, for example
        // mp3,64000.
        Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name,bit_rate", "-of", "csv=p=0", path).start();
        // Reads the output to the end without checking the exit code; the result is empty when
        // there is no audio stream.
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    private static File converted(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Video2MP3Converter/ConveredMp3/" + name);
    }

    @Test
    public void convertsToMp3AtBitratePickedInAdvancedDialog() throws Exception {
        VideoMp3ConvertActivity activity = open(video(true));
        assertTrue(activity.findViewById(R.id.action_advance).isEnabled());
        activity.findViewById(R.id.action_advance).performClick();
        AlertDialog advance = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) advance.findViewById(R.id.sp_bitrate)).setSelection(0);
        // The bitrate spinner was set to position 0 above; the probe below expects it to give
        // 64000 bit/s.
        click(advance, DialogInterface.BUTTON_POSITIVE);

        String output = convert(activity);
        assertEquals(converted("clip_convert.mp3").getPath(), output);
        // mp3 at 64000 bit/s shows that the picked bitrate reached the encoder.
        assertEquals("mp3,64000", probe(output));
        // The output must also be registered with MediaStore under its path, with type audio/mp3.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{output}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("audio/mp3", c.getString(0));
        }
        // The next name is offered for the next conversion.
        assertEquals("clip_convert_1", ((EditText) activity.findViewById(R.id.title_audio_cutter)).getText().toString());
    }

    @Test
    public void aacKeepsTheAudioInAnM4a() throws Exception {
        VideoMp3ConvertActivity activity = open(video(true));
        ((Spinner) activity.findViewById(R.id.sp_format)).setSelection(1);
        // Idling lets the spinner's selection listener run before saving.
        shadowOf(Looper.getMainLooper()).idle();

        String output = convert(activity);
        // Format position 1 gives AAC, stored with the .m4a extension.
        assertEquals(converted("clip_convert.m4a").getPath(), output);
        assertTrue(probe(output).startsWith("aac,"));
    }

    @Test
    public void videoWithoutAudioShowsTheError() throws Exception {
        VideoMp3ConvertActivity activity = open(video(false));
        // A silent video shows the no_audio error as soon as it opens, before any save.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.no_audio_error_message), shadowOf(error).getMessage().toString());
    }

    @Test
    public void tagsEndInTheProDialogInTheFreeVersion() throws Exception {
        VideoMp3ConvertActivity activity = open(video(true));
        activity.findViewById(R.id.action_edit).performClick();
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) tags.findViewById(R.id.et_title)).setText("Song");
        ((EditText) tags.findViewById(R.id.et_artist)).setText("Band");
        // Saving tags leads to the pro dialog, recognised by its btn_pro_now button.
        click(tags, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pro_now));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The tags were cleared: the dialog opens again with empty fields.
        activity.findViewById(R.id.action_edit).performClick();
        tags = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", ((EditText) tags.findViewById(R.id.et_title)).getText().toString());
        assertEquals("", ((EditText) tags.findViewById(R.id.et_artist)).getText().toString());
    }

    @Test
    public void backgroundButtonHidesTheProgressAndTheNotificationOpensTheResult() throws Exception {
        VideoMp3ConvertActivity activity = open(video(true));
        activity.findViewById(R.id.action_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Save shows a ProgressAlertDialog; the background button hides it while the work
        // continues.
        assertTrue(progress instanceof ProgressAlertDialog && progress.isShowing());
        progress.findViewById(R.id.btn_background).performClick();
        assertFalse(progress.isShowing());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Host.runServices is called so the started service can post its notification.
        Host.runServices();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // While the work runs, the notification is marked ongoing.
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertTrue(Host.finishTasks(30000));
        // On completion the notification at index 0 carries the notification_success text.
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.notification_success),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its content intent must open AudioPlayer on the new file, and that file must not be
        // empty.
        Intent player = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(AudioPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(converted("clip_convert.mp3").getPath(), player.getStringExtra("result_file"));
        assertTrue(new File(player.getStringExtra("result_file")).length() > 0);

        // The next result's notification opens that result, not the first one.
        activity.findViewById(R.id.action_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_background).performClick();
        assertTrue(Host.finishTasks(30000));
        // The second run's notification must point at clip_convert_1.mp3, not at the first result.
        player = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(converted("clip_convert_1.mp3").getPath(), player.getStringExtra("result_file"));
    }

    @Test
    public void progressSetBeforeShowingOrWhileHiddenIsShownOnTheBar() throws Exception {
        ProgressAlertDialog dialog = new ProgressAlertDialog(open(video(true)));
        // Mode, max and progress are set before show(), so the bar must receive them when the
        // dialog creates it.
        dialog.setMode(1);
        dialog.setMax(100);
        dialog.setProgress(40);
        dialog.show();
        ProgressBar bar = dialog.findViewById(R.id.progress);
        assertEquals(40, bar.getProgress());
        dialog.dismiss();
        // Progress set while the dialog is dismissed must appear on the bar when it is shown
        // again.
        dialog.setProgress(70);
        dialog.show();
        assertEquals(70, bar.getProgress());
    }

    @Test
    public void bitrateBeyondTheCbrTableFallsBackToVbr() {
        // bitrateIndex is static and shared; index 7 lies beyond the CBR table, so cbrArgs must
        // switch to -vbr with 192k, and finally restores 1 for later tests.
        AudioFormats.bitrateIndex = 7;
        try {
            List<String> args = Arrays.asList(AudioFormats.cbrArgs("clip.mp4"));
            // Reads the value that follows the -vbr flag.
            assertEquals("192k", args.get(args.indexOf("-vbr") + 1));
        } finally {
            AudioFormats.bitrateIndex = 1;
        }
    }
}
