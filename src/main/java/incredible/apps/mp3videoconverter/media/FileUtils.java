/*
 * Static helpers for the converter's files and on-screen text. Output paths are built under fixed
 * Video2MP3Converter folders in external storage, and a free name is found by appending _1, _2 and
 * so on. Fixed-name scratch files are reset in the app's cache or its external files area.
 * canStartConversion uses the private isServiceRunning to hold back a new job while GroundyService
 * runs. The remaining methods format byte counts and millisecond times, check connectivity and
 * wrap files in FileProvider URIs, and no state is kept between calls.
 */
package incredible.apps.mp3videoconverter.media;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.telly.groundy.GroundyService;

import incredible.apps.mp3videoconverter.VideoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Formatter;

public class FileUtils {

    /**
     * Returns true at once when the debug flag is on. Otherwise it returns false, after showing
     * the prompter's pro dialog, whenever any GroundyService is running.
     */
    public static boolean canStartConversion(Activity activity) {
        if (VideoApp.debugEnabled) {
            return true;
        }

        if (isServiceRunning(activity.getApplicationContext())) {
            RatingPrompter prompter = new RatingPrompter(activity);
            prompter.showProDialogAt(2);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes a full-screen frame of the video as a lossless PNG to cover.png in the cache dir, so
     * each call replaces the previous cover. Any failure is caught and returns null, including the
     * null thumbnail returned when no frame can be read.
     */
    public static File saveVideoCover(Context context, File path) {
        try {
            final String cover = (context.getCacheDir().getAbsolutePath() + File.separator + "cover.png");
            File coverFile = new File(cover);
            if (coverFile.exists()) {
                coverFile.delete();
            }

            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            try (FileOutputStream out = new FileOutputStream(cover)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return coverFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns temp.mp3 in the app's external Temp folder after deleting any earlier copy, without
     * creating the file. When getExternalFilesDir returns null because storage is unavailable, the
     * resulting exception yields null.
     */
    public static File getTempMp3File(Context context) {
        try {
            final String cover = (context.getExternalFilesDir( "Temp").getAbsolutePath() + File.separator + "temp.mp3");
            File coverFile = new File(cover);
            if (coverFile.exists()) {
                coverFile.delete();
            }
            return coverFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the text after the last dot, so "song.mp3" gives "mp3". A name with no dot, or whose
     * only dot is at index 0, comes back whole, so ".nomedia" gives ".nomedia".
     */
    public static String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');

        if (i > 0) {
            return fileName.substring(i + 1);
        } else {
            return fileName;
        }
    }

    /**
     * Type 0 maps to TrimVideo, 1 to TrimMp3, and any other value to ConveredMp3. The folder is
     * created when it is missing.
     */
    public static File getMediaDirectory(int type) {
        File sdCard = Environment.getExternalStorageDirectory();
        String path;
        if (type == 0) {
            path = "Video2MP3Converter/TrimVideo";
        } else if (type == 1) {
            path = "Video2MP3Converter/TrimMp3";
        } else {
            path = "Video2MP3Converter/ConveredMp3";
        }
        File directory = new File(sdCard, path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static String stripExtension(String str) {
        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there is no '.' after the first character, return the string as is.
        if (pos <= 0) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * A null or empty fileName falls back to the video's stem plus "_convert". The extension must
     * carry its own dot because it is appended as given. For example, clip.mp4 with ".mp3" tries
     * clip_convert.mp3, then clip_convert_1.mp3 and so on until a name is free, and no file is
     * created here.
     */
    public static File getConvertedFile(File videoPath, String fileName, String extension) {

        String filePath;
        if (fileName == null || fileName.isEmpty()) {
            String name = stripExtension(videoPath.getName());
            filePath = name + "_convert";
        } else {
            filePath = stripExtension(fileName);
        }

        String fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/ConveredMp3" + File.separator + filePath + extension;
        File file = new File(fn);
        file.getParentFile().mkdirs();

        int i = 1;
        while (file.exists()) {
            fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/ConveredMp3" + File.separator + filePath + "_" + (i++) + extension;
            file = new File(fn);
        }
        return file;
    }

    /**
     * Returns the default stem that getConvertedFile uses, so "clip.mp4" gives "clip_convert",
     * with no folder and no number.
     */
    public static String getConvertName(String fileName) {
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }
        return fileName + "_convert";
    }

    /**
     * Runs the same free-name search in TrimMp3 with "_trim": clip.mp4 with ".mp3" gives
     * clip_trim.mp3, then clip_trim_1.mp3.
     */
    public static File getTrimmedMp3File(File videoPath, String extension) {
        String fileName = videoPath.getName();
        int pos = videoPath.getName().lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }
        fileName = fileName + "_trim";
        String fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimMp3" + File.separator + fileName + extension;
        File file = new File(fn);
        file.getParentFile().mkdirs();

        int i = 1;
        while (file.exists()) {
            fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimMp3" + File.separator + fileName + "_" + (i++) + extension;
            file = new File(fn);
        }
        return file;
    }

    /**
     * Keeps the video's own extension, dot included, after the stem plus "_trim_". So clip.mp4
     * gives clip_trim_.mp4, then clip_trim__1.mp4 in TrimVideo.
     */
    public static File getTrimmedVideoFile(File videoPath) {
        String ext;
        int i = videoPath.getName().lastIndexOf('.');
        if (i > 0) {
            ext = videoPath.getName().substring(i);
        } else {
            ext = "";
        }

        String fileName = videoPath.getName().substring(0, videoPath.getName().length() - ext.length());
        fileName = fileName + "_trim_";

        String fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimVideo" + File.separator + fileName + ext;
        File file = new File(fn);
        file.getParentFile().mkdirs();

        int j = 1;
        while (file.exists()) {
            fn = Environment.getExternalStorageDirectory() + File.separator + "Video2MP3Converter/TrimVideo" + File.separator + fileName + "_" + (j++) + ext;
            file = new File(fn);
        }
        return file;
    }

    /**
     * The authority is the package name plus ".provider" and has to match the app's declared
     * FileProvider. FileProvider throws IllegalArgumentException for a file outside its configured
     * paths.
     */
    public static Uri getFileUri(Context context, File videoPath) {
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", videoPath);
    }

    /**
     * Checks only this exact name in ConveredMp3, not the numbered variants, and the extension
     * needs its dot.
     */
    public static boolean isConvertedExists(String name, String extension) {
        File dir = FileUtils.getMediaDirectory(2);
        File file = new File(dir, name + extension);

        return file.exists();
    }

    /**
     * Scales by the largest power of the unit that does not exceed bytes; si picks 1000 over 1024.
     * For 1536 with si false, exp = floor(log 1536 / log 1024) = 1, so the prefix is K and the
     * result is "1.50 KB". The decimal separator follows the default locale.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns true only when an active network is both available and connected. A null manager or
     * any exception counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;

            if (cm != null) {
                networkInfo = cm.getActiveNetworkInfo();
            }

            return networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Matches by GroundyService's class name across every running service the system reports.
     */
    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GroundyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds and drops leftover milliseconds. The
     * hour field is unpadded and appears only when it is non-zero: 3725000 gives "1:02:05", and
     * 65000 gives "01:05".
     */
    public static String formatDuration(int milliseconds) {
        int seconds = (milliseconds / 1000) % 60;
        int minutes = ((milliseconds / 1000) / 60) % 60;
        int hours = (milliseconds / 1000) / 3600;
        String timestamp;
        Formatter formatter = new Formatter();
        if (hours > 0) {
            timestamp = formatter.format("%d:%02d:%02d",
                    hours,
                    minutes,
                    seconds).toString();
        } else {
            timestamp = formatter.format("%02d:%02d",
                    minutes,
                    seconds).toString();
        }
        formatter.close();
        return timestamp;
    }

    /**
     * Uses the same split, but under an hour it adds "00:" in front, so 65000 gives "00:01:05".
     */
    public static String formatTimestamp(int milliseconds) {
        int seconds = (milliseconds / 1000) % 60;
        int minutes = ((milliseconds / 1000) / 60) % 60;
        int hours = (milliseconds / 1000) / 3600;
        String timestamp;
        Formatter formatter = new Formatter();
        if (hours > 0) {
            timestamp = formatter.format("%d:%02d:%02d",
                    hours,
                    minutes,
                    seconds).toString();
        } else {
            timestamp = "00:" + formatter.format("%02d:%02d",
                    minutes,
                    seconds).toString();
        }
        formatter.close();
        return timestamp;
    }

}
