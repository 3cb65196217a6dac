/*
 * Cuts a time range from a video with one Incredibletool command that copies both streams and sets
 * the title tag. It then only asks the media scanner to pick up the file, with no MediaStore
 * insert. Progress polling, finish and the notification work as in the audio trimmer, except that
 * the result opens ResultActivity. The result carries resultCode, the wall-clock start time and
 * the output path.
 */
package incredible.apps.mp3videoconverter.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.ResultActivity;
import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class TrimVideoTask extends NotificationTask {
    private int maxProgress;
    private long expectedSize;
    private File outputFile;
    private String title;
    private String sizeText;
    private Handler handler = new Handler();

    /**
     * Same polling as in the audio trimmer: it stops once running is false, and otherwise reposts
     * every 100 or 200 ms.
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
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    @Override
    protected TaskResult doInBackground() {
        int resultCode = -1;
        try {
            running = true;
            expectedSize = getLongArg("expectedSize");
            sizeText = FileUtils.formatFileSize(expectedSize, false);
            maxProgress = getIntArg("max");
            title = getStringArg("title");
            String inputPath = getStringArg("input");
            String outputPath = getStringArg("output");
            int startTimeMs = getIntArg("start");
            int endTimeMs = getIntArg("end");
            int durationMs = endTimeMs - startTimeMs;
            // Wall-clock time in milliseconds, returned as "startTime" so the caller can measure
            // elapsed time.
            long startTime = System.currentTimeMillis();
            outputFile = new File(outputPath);
            handler.postDelayed(progressUpdater, 10);
            setStatus(title, getContext().getString(R.string.progress_dialog_saving));
            // Both codecs are set to copy, so the streams are not re-encoded, and the title is
            // written as the output's title tag.
            String[] arguments = new String[]{
                    "-y", "-i", inputPath, "-ss", FileUtils.formatTimestamp(startTimeMs),
                    "-to", FileUtils.formatTimestamp(endTimeMs), "-vcodec",
                    "copy", "-acodec", "copy", "-metadata", "title=" + title, outputPath
            };
            resultCode = Incredibletool.command(arguments);
            // Only a zero result triggers the media scan.
            if (resultCode == 0)
                scanOutputFile(title, outputFile, durationMs);

            finish(resultCode == 0);

            return succeeded().add("resultCode", resultCode).add("startTime", startTime)
                    .add("output", "".concat(outputFile.getAbsolutePath()));
        } catch (Throwable t) {
            finish(false);
            // After finishing, the error is printed and returned as the task's failure.
            t.printStackTrace();
            return failed().add("Error", t.getMessage());
        }

    }

    /**
     * Removes pending polls, then clears running so the result notification is applied.
     */
    public void finish(boolean success) {
        handler.removeCallbacks(progressUpdater);
        running = false;
        showResultNotification(outputFile, success, ResultActivity.class);
    }

    /**
     * title and duration are accepted but not used; only the file is scanned, and any exception is
     * ignored.
     */
    protected void scanOutputFile(String title, File file, long duration) {
        try {
            Context applicationContext = getContext().getApplicationContext();

            if ((file != null) && file.exists() && (applicationContext != null))
                MediaScannerConnection.scanFile(applicationContext, new String[]{file.getAbsolutePath()}, null, null);

        } catch (Exception e) {
        }
    }

    public void reportProgress(int progress, String text) {
        showProgress(maxProgress, progress, text);
    }

    @Override
    @SuppressLint("NewApi")
    public void pushToForeground(boolean complete) {
        // As in the other tasks, the foreground notification is shown only while running or before
        // the title is set.
        if (running || (title == null)) showForegroundNotification(title, complete);
    }
}
