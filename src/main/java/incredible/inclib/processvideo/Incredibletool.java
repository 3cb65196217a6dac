/*
 * Runs bundled native media tools through JNI and reads media metadata from their JSON output. The
 * static initializer loads the native libraries and sets VideoApp.featureEnabled to show whether
 * loading succeeded. getAudioBitrate and getVideoDuration both get probe JSON from
 * callVideoDetails and share a one-entry cache keyed by path, so switching between paths re-runs
 * the probe each time. command creates a tool instance and forwards its arguments to the native
 * run method.
 */
package incredible.inclib.processvideo;

import android.util.Log;

import incredible.apps.mp3videoconverter.VideoApp;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incredibletool {
    private LogLevel logLevel = LogLevel.FULL;
    /**
     * Holds at most one path-to-JSON entry, because each miss clears the map before storing the
     * new result. It is static and unsynchronized.
     */
    private static HashMap<String, String> _cacheMediaInfos = new HashMap<>();
    public static native String mediaInfo(String[] args);

    public native int run(String[] commands);

    public static int command(String[] command) {
        Incredibletool tool = new Incredibletool();
        return tool.process(command);
    }

    /**
     * Returns the first audio stream's bit_rate divided by 1024, so 131072 yields 128. It returns
     * -1 when the JSON parses but has no audio stream, and also when parsing fails and the
     * fallback finds nothing.
     */
    public static int getAudioBitrate(String videoPath) {
        String json = null;

        if(_cacheMediaInfos.containsKey(videoPath)){
            json = _cacheMediaInfos.get(videoPath);
        } else {
            json = callVideoDetails(videoPath);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(videoPath, json);
        }

        // The returned duration is not used here. With the cache already holding this path, the
        // call only parses the same JSON again.
        getVideoDuration(videoPath);
        try {
            JSONObject jsonData = new JSONObject(json);
            JSONArray streams = jsonData.getJSONArray("streams");
            int streamCount = streams.length();
            if (streamCount > 0) {
                for (int i = 0; i < streamCount; i++) {
                    JSONObject stream = streams.getJSONObject(i);
                    if (stream.has("codec_type") && stream.getString("codec_type").equalsIgnoreCase("audio")) {
                        return stream.getInt("bit_rate") / 1024;
                    }
                }
            }
        } catch (JSONException e) {
            // Fall back to scanning the raw output for the bit rate
            try {
                // The fallback scans from the first "aac" occurrence and takes the quoted text
                // after the next bit_rate key. It returns 0 when an aac codec_name is present
                // without that key, and any exception there leads to -1.
                int startIndex = json.indexOf("aac");
                if (json.contains("\"codec_name\": \"aac\"")) {
                    String subString = json.substring(startIndex);
                    if (subString.contains("\"bit_rate\": \"")) {
                        int bitStartIndex = subString.indexOf("\"bit_rate\": \"") + "\"bit_rate\": \"".length();
                        subString = subString.substring(bitStartIndex);
                        int bitEndIndex = subString.indexOf("\"");
                        subString = subString.substring(0, bitEndIndex);
                        System.out.println("BIT:" + subString);
                        return Integer.parseInt(subString) / 1024;
                    }
                    return 0;
                }
            } catch (Exception ex) {
            }

            System.out.println("json:" + json);
        }
        return -1;
    }

    /**
     * Returns the first video stream's duration in milliseconds, truncated, so "12.345678" becomes
     * 12345. It returns 0 when no video stream exists or nothing can be parsed.
     */
    public static long getVideoDuration(String videoPath) {
        String json = null;
        if (_cacheMediaInfos.containsKey(videoPath)) {
            json = _cacheMediaInfos.get(videoPath);
        } else {
            json = callVideoDetails(videoPath);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(videoPath, json);
        }

        try {
            JSONObject jsonData = new JSONObject(json);
            JSONArray streams = jsonData.getJSONArray("streams");
            int streamCount = streams.length();
            if (streamCount > 0) {
                for (int i = 0; i < streamCount; i++) {
                    JSONObject stream = streams.getJSONObject(i);
                    if (stream.has("codec_type") && stream.getString("codec_type").equalsIgnoreCase("video")) {
                        return (long) (stream.getDouble("duration") * 1000);
                    }
                }
            }
        } catch (JSONException e) {
            // Fall back to scanning the raw output for the duration
            try {
                // The fallback takes the first quoted duration value anywhere in the output, which
                // need not belong to the video stream.
                if (json.contains("\"duration\": \"")) {
                    int startIndex = json.indexOf("duration");
                    String subString = json.substring(startIndex);
                    int valueStartIndex = subString.indexOf("\"duration\": \"") + "\"duration\": \"".length();
                    subString = subString.substring(valueStartIndex);
                    int valueEndIndex = subString.indexOf("\"");
                    subString = subString.substring(0, valueEndIndex);
                    return (long)(Float.parseFloat(subString) * 1000);
                }
            } catch (Exception ex) {
            }
            e.printStackTrace();
        }
        return 0;
    }

    public static String callVideoDetails(String videoPath) {

        // Asks the native probe for quiet JSON output that holds both the container format and the
        // per-stream sections. The readers above look these up under "streams".
        String[] cmdList = {
                "-v",
                "quiet",
                "-print_format",
                "json",
                "-show_format",
                "-show_streams",
                "-i",
                videoPath};

        return Incredibletool.mediaInfo(cmdList);

    }

    /**
     * Logs the arguments at error level and passes them to the native run, returning its int
     * result.
     */
    public int process(String[] command) {
        String[] newCommand = new String[command.length + 1];
        newCommand[0] = "ffmpeg";
        System.arraycopy(command, 0, newCommand, 1, command.length);
        Log.e("command", Arrays.asList(command).toString());

        return run(command);
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }



    static {
        // The libraries load in this order. An UnsatisfiedLinkError at any of them skips the
        // remaining loads and sets featureEnabled to false, so the flag is true only when all ten
        // loaded.
        try {
            System.loadLibrary("avcodec");
            System.loadLibrary("avdevice");
            System.loadLibrary("avfilter");
            System.loadLibrary("avformat");
            System.loadLibrary("avutil");
            System.loadLibrary("incredibletool");
            System.loadLibrary("mediainfo");
            System.loadLibrary("postproc");
            System.loadLibrary("swresample");
            System.loadLibrary("swscale");
            VideoApp.featureEnabled = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            VideoApp.featureEnabled = false;
        }
    }
}
