/*
 * Extracts or re-encodes the audio of a video into a new file through one or two Incredibletool
 * commands while a notification shows progress. doInBackground reads the task arguments, sets the
 * shared running flag and starts a Handler loop that polls the growing output file's size. It
 * builds the command and, for format 0 with a cover, encodes to a temporary mp3 and then muxes the
 * cover into the final path. On success the file is added to MediaStore and scanned, and
 * finishTask stops the loop and switches the notification to its result state.
 */
package incredible.apps.mp3videoconverter.task;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.AudioPlayer;
import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.media.AudioFormats;
import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioConvertTask extends NotificationTask {
    /**
     * Tag name to value; each entry with a non-null value becomes a "-metadata tag=value" pair,
     * and the MediaStore insert reads the "author" and "album" keys.
     */
    private Map<String, String> metadata = new HashMap<>();
    private String title = null;
    /**
     * Maximum of the progress bar, in the same units the poller reports: output bytes divided by
     * 1000.
     */
    private int maxProgress = 0;
    private long expectedSize = 0L;

    private String inputPath;
    private String expectedSizeText;
    private File outputFile;
    private File coverFile;

    private final Handler handler = new Handler();
    /**
     * Runs on the handler's thread and reposts itself every 100 ms while running, reporting the
     * output size in thousands of bytes. For example, a 2,500,000-byte file reports 2500 with the
     * text "~<size>/<expected>".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Once running is cleared, it reports the expected size as the final value with the
            // finishing text and stops reposting itself.
            if (!running) {
                reportProgress((int) (expectedSize / 1000), getContext().getString(R.string.finishing));
                return;
            }

            if (running && outputFile != null && outputFile.exists()) {
                long fileSize = outputFile.length();
                int progress = (int) (fileSize / 1000);
                String progressText = "~" + FileUtils.formatFileSize(fileSize, false) + "/" + expectedSizeText;
                reportProgress(progress, progressText);
            } else {
                // Until the output file appears, it shows the expected size with the queued text.
                reportProgress((int) (expectedSize / 1000), getContext().getString(R.string.notification_in_queue));
            }
            handler.postDelayed(progressUpdater, 100);
        }
    };

    @Override
    protected TaskResult doInBackground() {


        // Indexes AudioFormats.extensions: 1 copies the audio stream as is, 0 may take a cover,
        // and any other value uses the constant-bitrate arguments.
        int format = getIntArg("selectedPos");
        title = getStringArg("title", "video");
        maxProgress = getIntArg("max");
        inputPath = getStringArg("input");
        expectedSize = getLongArg("expectedSize");

        boolean cover = getBooleanArg("addCover");
        // An explicit cover path counts only when addCover is set.
        if (cover && getArgs().containsKey("coverArt")) {
            coverFile = new File(getStringArg("coverArt"));
        }

        long duration = getLongArg("duration");
        // Replaces the empty default map; if this returns null, metadata.size() below throws
        // inside the try and the task ends through failed().
        metadata = (HashMap<String, String>) getArgs().getSerializable("HashMap");
        long startTime = System.currentTimeMillis();
        expectedSizeText = FileUtils.formatFileSize(expectedSize, false);
        // Must be set before the first poll, or the poller would take the finishing branch and
        // never repost.
        running = true;

        handler.postDelayed(progressUpdater, 10);

        try {

            setStatus(title, getContext().getString(R.string.progress_dialog_saving));
            String[] audioArgs;
            if (format == 1) {
                audioArgs = AudioFormats.copyAudioArgs(inputPath);
            } else {
                audioArgs = AudioFormats.cbrArgs(inputPath);
            }
            List<String> commands = new ArrayList<>();
            commands.addAll(Arrays.asList(audioArgs));
            // The suffix is "." plus the extension for this format, resolved against the input
            // file and title.
            String outputPath = buildOutputPath(".".concat(AudioFormats.extensions[format]));
            boolean coverApplied = false;

            // With cover art, encode to a temporary file first and mux the cover into the final mp3 afterwards
            if (format == 0) {
                // With addCover set but no explicit path, a cover is derived from the input video;
                // if that yields null, the plain single-pass path is used.
                if (cover && (coverFile == null))
                    coverFile = FileUtils.saveVideoCover(getContext().getApplicationContext(), new File(inputPath));
                if (coverFile != null) {
                    // The first pass writes to a temporary file, and because outputFile is set
                    // from outputPath, the poller tracks that file during encoding.
                    outputPath = FileUtils.getTempMp3File(getContext().getApplicationContext()).getAbsolutePath();
                    coverApplied = true;
                }
            }

            // Without a cover, the tags go on the first pass; with a cover, they are added to the
            // mux pass instead.
            if ((metadata.size() > 0) && (!coverApplied)) {
                for (String tag : metadata.keySet()) {
                    String value = metadata.get(tag);
                    if (value != null) {
                        commands.add("-metadata");
                        commands.add(tag.concat("=").concat(value));
                    }
                }
            }

            outputFile = new File(outputPath);
            commands.add(outputPath);
            // A return of 0 counts as success. When a cover is applied, this code is replaced by
            // the mux command's result.
            int resultCode = Incredibletool.command(commands.toArray(new String[0]));
            if (coverApplied) {
                String mp3Path = buildOutputPath(".mp3");
                // The tags are appended after the mux arguments and before the output path, which
                // must come last.
                if (metadata.size() > 0) {
                    commands.clear();
                    commands.addAll(Arrays.asList(AudioFormats.muxArgs(outputPath, coverFile.getAbsolutePath())));
                    for (String tag : metadata.keySet()) {
                        String value = metadata.get(tag);
                        if (value != null) {
                            commands.add("-metadata");
                            commands.add(tag.concat("=").concat(value));
                        }
                    }
                    commands.add(mp3Path);
                    resultCode = Incredibletool.command(commands.toArray(new String[0]));
                } else {
                    resultCode = Incredibletool.command(AudioFormats.muxArgsWithOutput(outputPath, coverFile.getAbsolutePath(), mp3Path));
                }
                // From here on the final mp3, not the temporary file, is registered, returned
                // as "output" and opened from the notification.
                outputPath = mp3Path;
                outputFile = new File(mp3Path);
            }
            // Points at the final mp3 when a cover was muxed, otherwise at the first pass's
            // output.
            File file = new File(outputPath);

            if (resultCode == 0) {
                insertIntoMediaStore(file, duration, format);
            }
            // Cleared before finishTask so the poller's next run takes its finishing branch.
            running = false;
            finishTask(resultCode == 0);

            // Returns succeeded even when resultCode is non-zero, so callers must read
            // "resultCode" to learn the outcome.
            return succeeded().add("resultCode", resultCode).add("startTime", startTime)
                    .add("output", "" + outputPath);
        } catch (Throwable t) {
            finishTask(false);
            return failed().add("Error", t.getMessage());
        }
    }

    public String buildOutputPath(String suffix) {
        return FileUtils.getConvertedFile(new File(inputPath), title, suffix).getAbsolutePath();
    }

    /**
     * Clears running before showing the result, because showResultNotification does nothing while
     * running is true.
     */
    public void finishTask(boolean success) {
        running = false;
        handler.removeCallbacks(progressUpdater);
        showResultNotification(outputFile, success, AudioPlayer.class);
    }

    public void insertIntoMediaStore(File file, long duration, int format) {
        try {
            Context applicationContext = getContext().getApplicationContext();

            ContentValues listEntry = new ContentValues();

            listEntry.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            listEntry.put(MediaStore.Audio.Media.TITLE, title);
            listEntry.put(MediaStore.Audio.Media.SIZE, file.length());
            // Only format 0 is labelled audio/mp3; every other format, including the stream copy,
            // is labelled audio/aac.
            listEntry.put(MediaStore.Audio.Media.MIME_TYPE, (format == 0) ? "audio/mp3" : "audio/aac");
            String artist = null;
            if (metadata.containsKey("author")) {
                artist = metadata.get("author");
            }
            // Falls back to the app name when there is no "album" key; a key present with a null
            // value puts a null album.
            String album = "";
            if (metadata.containsKey("album")) {
                album = metadata.get("album");
            } else {
                album += getContext().getString(R.string.app_name);
            }
            listEntry.put(MediaStore.Audio.Media.ALBUM, album);
            if (artist != null) {
                listEntry.put(MediaStore.Audio.Media.ARTIST, artist);
            }
            listEntry.put(MediaStore.Audio.Media.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            // Duration is written only when it is positive and the device runs Android Q or later.
            if ((duration > 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q))
                listEntry.put(MediaStore.Audio.Media.DURATION, duration);
            listEntry.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
            listEntry.put(MediaStore.Audio.Media.IS_MUSIC, true);

            // The content URI is picked from the volume of the file's path.
            Uri insertUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            applicationContext.getContentResolver().insert(insertUri, listEntry);

            if ((file != null) && file.exists() && (applicationContext != null)) {
                MediaScannerConnection.scanFile(applicationContext, new String[]{file.getAbsolutePath()},
                        null, null);
            }
        } catch (Throwable t) {
            // Insert or scan failures are only printed; the task's result still follows
            // resultCode.
            t.printStackTrace();
        }
    }

    protected void reportProgress(int progress, String text) {
        showProgress(maxProgress, progress, text);
    }

    @Override
    public void pushToForeground(boolean complete) {
        // The foreground notification is shown while running, or before doInBackground has set the
        // title; once finished, it is not recreated.
        if (running || (title == null)) showForegroundNotification(title, complete);
    }
}
