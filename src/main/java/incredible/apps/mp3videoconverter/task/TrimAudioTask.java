/*
 * Cuts a time range from an audio file with one Incredibletool command, then registers the result
 * in MediaStore and scans it. doInBackground reads the arguments, sets running and starts a
 * Handler poller that reports the output file's size. finish stops the poller and shows a result
 * notification that opens AudioPlayer. The result carries resultCode, title, output and the clip
 * duration in milliseconds.
 */
package incredible.apps.mp3videoconverter.task;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.AudioPlayer;
import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.Calendar;

public class TrimAudioTask extends NotificationTask {
    private int maxProgress;
    private long expectedSize;
    private File outputFile;
    private String title;
    private String sizeText;
    private Handler handler = new Handler();

    /**
     * Reposts itself until running is cleared: every 200 ms when there is no size text, otherwise
     * every 100 ms. Progress is the size divided by 1000.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            } else if ((outputFile != null) && (outputFile.exists())) {
                int currentSize = (int) outputFile.length();
                int progress = currentSize / 1000;

                if (sizeText == null) {
                    String progressText = "~" + FileUtils.formatFileSize(currentSize, false);
                    reportProgress(progress, progressText);
                    handler.postDelayed(progressUpdater, 200);
                } else {
                    String progressText = "~" + FileUtils.formatFileSize(currentSize, false)
                            + "/" + sizeText;
                    reportProgress(progress, progressText);
                    handler.postDelayed(progressUpdater, 100);
                }
            } else {
                // While the output file does not exist yet, polling continues without reporting.
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    @Override
    protected TaskResult doInBackground() {

        // Stays -1 if an exception is thrown before the command runs.
        int resultCode = -1;
        try {
            // Set before the poller is posted, because the poller stops at once when running is
            // false.
            running = true;
            expectedSize = getLongArg("expectedSize");
            sizeText = FileUtils.formatFileSize(expectedSize, false);
            maxProgress = getIntArg("max");
            title = getStringArg("title");
            String inputPath = getStringArg("input");
            String outputPath = getStringArg("output");
            int startTimeMs = getIntArg("start");
            int endTimeMs = getIntArg("end");
            // For example, start 15000 and end 45000 give 30000 ms, which is stored in MediaStore
            // and in the result.
            int durationMs = endTimeMs - startTimeMs;
            outputFile = new File(outputPath);
            handler.postDelayed(progressUpdater, 10);
            setStatus(title, getContext().getString(R.string.progress_dialog_saving));
            // "-y" lets the command overwrite an existing output; both bounds are millisecond
            // arguments formatted by FileUtils.formatTimestamp.
            String[] arguments = new String[]{
                    "-y", "-i", inputPath, "-ss", FileUtils.formatTimestamp(startTimeMs),
                    "-to", FileUtils.formatTimestamp(endTimeMs), outputPath
            };
            resultCode = Incredibletool.command(arguments);

            // The media entry is created only when the command returned 0.
            if (resultCode == 0)
                insertIntoMediaStore(title, outputFile, durationMs);

            finish(resultCode == 0);

            // Returned as succeeded for any result code; callers read "resultCode" for the
            // outcome.
            return succeeded().add("resultCode", resultCode).add("title", title)
                    .add("output", "".concat(outputFile.getAbsolutePath())).add("duration", durationMs);
        } catch (Throwable t) {
            finish(false);
            // After finishing, the error is printed and returned as the task's failure.
            t.printStackTrace();
            return failed().add("Error", t.getMessage());
        }

    }

    /**
     * Removes pending polls, then clears running so showResultNotification will apply.
     */
    public void finish(boolean success) {
        handler.removeCallbacks(progressUpdater);
        running = false;
        showResultNotification(outputFile, success, AudioPlayer.class);
    }

    /**
     * Fixed audio/mpeg type and the app name as album; any exception is swallowed, so a failed
     * insert leaves the task's result unchanged.
     */
    protected void insertIntoMediaStore(String title, File file, long duration) {
        try {
            Context applicationContext = getContext().getApplicationContext();

            ContentValues listEntry = new ContentValues();

            listEntry.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A null title throws here and lands in the empty catch, so nothing is inserted or
            // scanned.
            listEntry.put(MediaStore.Audio.Media.TITLE, title.toString());
            listEntry.put(MediaStore.Audio.Media.SIZE, file.length());
            listEntry.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            listEntry.put(MediaStore.Audio.Media.ALBUM, "".concat(getContext().getString(R.string.app_name)));
            listEntry.put(MediaStore.Audio.Media.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            // The duration is written on every API level, and can be zero or negative if end is
            // not after start.
            listEntry.put(MediaStore.Audio.Media.DURATION, duration);
            listEntry.put(MediaStore.Audio.Media.SIZE, file.length());
            listEntry.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
            listEntry.put(MediaStore.Audio.Media.IS_MUSIC, true);

            Uri insertUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            applicationContext.getContentResolver().insert(insertUri, listEntry);

            if ((file != null) && file.exists() && (applicationContext != null)) {
                MediaScannerConnection.scanFile(applicationContext, new String[]{file.getAbsolutePath()}, null, null);
            }
        } catch (Exception e) {
        }
    }

    public void reportProgress(int progress, String text) {
        showProgress(maxProgress, progress, text);
    }

    @Override
    @SuppressLint("NewApi")
    public void pushToForeground(boolean complete) {
        // Shows the foreground notification only while running or before the title is set.
        if (running || (title == null)) showForegroundNotification(title, complete);
    }
}
