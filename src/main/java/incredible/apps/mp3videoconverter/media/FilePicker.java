/*
 * Finds the input file path a screen was started with, preferring the "result_file" extra over the
 * path of the intent's data URI.
 */
package incredible.apps.mp3videoconverter.media;

import android.app.Activity;
import android.content.Intent;

/**
 * The file a screen was opened with: the "result_file" extra, else the path of the intent's data.
 * Null when there is none.
 */
public class FilePicker {

    public static String getSelectedPath(Activity activity) {
        Intent intent = activity.getIntent();
        // An extra that is present but null still wins and gives null, without looking at the
        // data.
        if (intent.hasExtra("result_file"))
            return intent.getStringExtra("result_file");
        return intent.getData() != null ? intent.getData().getPath() : null;
    }

    public static String getInputPath(Activity activity) {
        return getSelectedPath(activity);
    }
}
