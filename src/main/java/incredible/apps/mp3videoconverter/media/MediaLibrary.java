package incredible.apps.mp3videoconverter.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import incredible.apps.mp3videoconverter.R;
import incredible.inclib.processvideo.Incredibletool;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton holder for MediaStore queries. Every list method returns a new list, and albums or
 * items whose files are missing on disk are dropped.
 */
public class MediaLibrary {
    /**
     * Passed unchanged as the MediaStore sort order for audio item queries. Because it is public
     * and mutable, a change affects every later getItems call.
     */
    public static String audioSortOrder;
    public static String videoSortOrder;
    private static final MediaLibrary INSTANCE = new MediaLibrary();
    /**
     * Lowercase entries, matched exactly by List.contains against the extension from
     * FileUtils.getFileExtension.
     */
    private static List<String> audioExtensions = new ArrayList();

    static {
        audioSortOrder = MediaStore.Audio.Media.DISPLAY_NAME;
        videoSortOrder = MediaStore.Video.Media.DISPLAY_NAME;
        audioExtensions.add("aac");
        audioExtensions.add("m4a");
        audioExtensions.add("mp3");
        audioExtensions.add("wav");
        audioExtensions.add("3gpp");
        audioExtensions.add("3gp");
        audioExtensions.add("amr");
        audioExtensions.add("ogg");
    }

    public static class Album {
        public int count;
        public long id;
        public List<MediaItem> items = new ArrayList();
        public String name;
    }

    public static class MediaItem {
        public long duration;
        public String displayName;
        public String durationText = "";
        public String path;
        public String sizeText = "";
    }

    /**
     * Null is ignored and any Throwable from close is swallowed, so this can run in a finally
     * block after the cursor is already closed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * j is an album id. Items that fail the extension check or whose path does not exist are
     * skipped, so the result can be shorter than the cursor.
     */
    private List<MediaItem> queryAudioItems(Context context, long j, String str) {
        MediaItem mediaItem;
        Exception e;
        List<MediaItem> arrayList = new ArrayList();
        Cursor query = null;
        try {
            // The album id is a long, so concatenating it adds only digits to the selection.
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "_size", "duration", "mime_type"}, "album_id = " + j, null, str);
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_data");
                int columnIndex2 = query.getColumnIndex("_display_name");
                int columnIndex3 = query.getColumnIndex("_id");
                int columnIndex4 = query.getColumnIndex("_size");
                int columnIndex5 = query.getColumnIndex("duration");
                do {
                    mediaItem = new MediaItem();
                    mediaItem.path = query.getString(columnIndex);
                    if (isSupportedAudio(mediaItem.path)) {
                        query.getLong(columnIndex3);
                        mediaItem.displayName = query.getString(columnIndex2);
                        int duration;
                        try {
                            // A null or non-numeric duration makes parseInt throw, which leaves
                            // duration 0 and empty text rather than dropping the item.
                            duration = Integer.parseInt(query.getString(columnIndex5));
                            mediaItem.duration = (long) duration;
                            // The text gets a localized label prefix, unlike findVideoByPath and
                            // queryVideosInBucket, which store the bare value.
                            mediaItem.durationText = context.getString(R.string.duration) + ":" + FileUtils.formatDuration(duration);
                        } catch (Exception e2) {
                            mediaItem.durationText = "";
                            mediaItem.duration = 0;
                        }
                        long parseLong;
                        try {
                            // A size that fails to parse leaves sizeText empty and the item is
                            // still kept.
                            parseLong = Long.parseLong(query.getString(columnIndex4));
                            mediaItem.sizeText = context.getString(R.string.size) + ":" + FileUtils.formatFileSize(parseLong, false);
                        } catch (Exception e3) {
                            mediaItem.sizeText = "";
                        }
                        if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                            arrayList.add(mediaItem);
                        }
                    }
                } while (query.moveToNext());
            }
            query.close();
            return arrayList;
        } catch (Exception e4) {
            e = e4;
            e.printStackTrace();
            closeQuietly(query);
            return arrayList;
        }
    }

    public static MediaLibrary getInstance() {
        return INSTANCE;
    }

    /**
     * Exact match on the stored path via a bound argument. Returns null when no row matches, the
     * file is gone, or the query fails.
     */
    public static MediaItem findVideoByPath(Context context, String str) {
        Cursor query = null;
        try {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "_data = ?", new String[]{str}, null);
            if (query.getColumnCount() <= 0 || !query.moveToFirst()) {
                query.close();
                return null;
            }
            int columnIndex = query.getColumnIndex("_data");
            int columnIndex2 = query.getColumnIndex("_display_name");
            int columnIndex3 = query.getColumnIndex("_id");
            int columnIndex4 = query.getColumnIndex("_size");
            int columnIndex5 = query.getColumnIndex("duration");
            MediaItem mediaItem = new MediaItem();
            mediaItem.path = query.getString(columnIndex);
            query.getLong(columnIndex3);
            mediaItem.displayName = query.getString(columnIndex2);
            try {
                int parseInt = Integer.parseInt(query.getString(columnIndex5));
                mediaItem.duration = (long) parseInt;
                mediaItem.durationText = FileUtils.formatDuration(parseInt);
            } catch (Exception e2) {
                mediaItem.durationText = "";
                mediaItem.duration = 0;
            }
            try {
                mediaItem.sizeText = FileUtils.formatFileSize(Long.parseLong(query.getString(columnIndex4)), false);
            } catch (Exception e3) {
                mediaItem.sizeText = "";
            }
            if (mediaItem.path == null || !new File(mediaItem.path).exists()) {
                query.close();
                return null;
            }
            return mediaItem;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also runs after the early closes above, which closeQuietly tolerates.
            closeQuietly(query);
        }
    }

    /**
     * Builds an item from the file itself rather than MediaStore. Returns null only when the file
     * does not exist.
     */
    public static MediaItem createVideoItem(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        MediaItem mediaItem = new MediaItem();
        mediaItem.displayName = FileUtils.stripExtension(file.getName());
        mediaItem.path = file.getAbsolutePath();
        try {
            // Size is set first, so it survives when the duration lookup below throws.
            mediaItem.sizeText = FileUtils.formatFileSize(file.length(), false);
            // The duration field is assigned before the int cast for formatting. If
            // getVideoDuration throws, it stays 0 and the text becomes "Unknown".
            mediaItem.durationText = FileUtils.formatDuration((int) (mediaItem.duration = Incredibletool.getVideoDuration(mediaItem.path)));
        } catch (Exception e) {
            e.printStackTrace();
            mediaItem.durationText = "Unknown";
        }
        return mediaItem;
    }

    /**
     * Same as queryAudioItems but keyed by bucket_id, with no extension filter; only the file's
     * existence is checked.
     */
    private List<MediaItem> queryVideoItems(Context context, long j, String str) {
        MediaItem mediaItem;
        Exception e;
        List<MediaItem> arrayList = new ArrayList();
        try {
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "bucket_id = " + j, null, str);
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_data");
                int columnIndex2 = query.getColumnIndex("_display_name");
                int columnIndex3 = query.getColumnIndex("_id");
                int columnIndex4 = query.getColumnIndex("_size");
                int columnIndex5 = query.getColumnIndex("duration");
                do {
                    mediaItem = new MediaItem();
                    mediaItem.path = query.getString(columnIndex);
                    query.getLong(columnIndex3);
                    mediaItem.displayName = query.getString(columnIndex2);
                    int duration;
                    try {
                        duration = Integer.parseInt(query.getString(columnIndex5));
                        mediaItem.duration = (long) duration;
                        mediaItem.durationText = context.getString(R.string.duration) + ":" + FileUtils.formatDuration(duration);
                    } catch (Exception e2) {
                        mediaItem.durationText = "";
                        mediaItem.duration = 0;
                    }
                    long parseLong;
                    try {
                        parseLong = Long.parseLong(query.getString(columnIndex4));
                        mediaItem.sizeText = context.getString(R.string.size) + ":" + FileUtils.formatFileSize(parseLong, false);
                    } catch (Exception e3) {
                        mediaItem.sizeText = "";
                    }
                    if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                        arrayList.add(mediaItem);
                    }
                } while (query.moveToNext());
            }
            query.close();
            return arrayList;
        } catch (Exception e4) {
            e = e4;
            e.printStackTrace();
            return arrayList;
        }
    }

    /**
     * True only when the file exists and its extension equals one of audioExtensions.
     */
    private static boolean isSupportedAudio(String str) {
        File file = new File(str);
        if (file.exists()) {
            return audioExtensions.contains(FileUtils.getFileExtension(file.getName()));
        }
        return false;
    }

    /**
     * Counts only rows that pass isSupportedAudio, so it can be below the provider's row count.
     * Returns 0 on failure, which makes callers drop the album.
     */
    private int countAudioInAlbum(Context context, long j) {
        int i = 0;
        Cursor query = null;
        try {
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "album_id = " + j, null, null);
            if (query.getCount() > 0 && query.moveToFirst()) {
                do {
                    if (isSupportedAudio(query.getString(0))) {
                        i++;
                    }
                } while (query.moveToNext());
            }
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(query);
        }
        return i;
    }

    /**
     * Counts rows whose file exists. Any failure yields 0.
     */
    private int countVideosInBucket(Context context, long j) {
        int i = 0;
        try {
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "bucket_id = " + j, null, null);
            if (query.getCount() > 0 && query.moveToFirst()) {
                do {
                    if (new File(query.getString(0)).exists()) {
                        i++;
                    }
                } while (query.moveToNext());
            }
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    public List<Album> getAudioAlbums(Context context) {
        // On API 29 exactly, albums are deduplicated in memory instead of by SQL grouping. Below
        // 29 the selection trick is used, and from 30 the group-by query argument is used.
        if (Build.VERSION.SDK_INT == 29) {
            return getAudioAlbumsByDate(context);
        }
        List<Album> arrayList = new ArrayList();
        Cursor query;
        if (Build.VERSION.SDK_INT < 29) {
            // The selection closes the WHERE clause early to append a GROUP BY
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, "1) GROUP BY 1,(2", null, "album ");
        } else {
            Bundle bundle = new Bundle();
            // Query-argument Bundle keys for SQL GROUP BY and ORDER BY, the form used here from
            // API 30.
            bundle.putString("android:query-arg-sql-group-by", "album");
            bundle.putString("android:query-arg-sql-sort-order", "album");
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, bundle, null);
        }
        int columnIndex = query.getColumnIndex("album");
        int columnIndex2 = query.getColumnIndex("_data");
        int columnIndex3 = query.getColumnIndex("album_id");
        if (query.moveToFirst()) {
            do {
                String string = query.getString(columnIndex);
                query.getString(columnIndex2);
                long j = query.getLong(columnIndex3);
                // Rows with a null or empty album name are skipped, and albums with no supported
                // existing files are left out.
                if (string != null && string.length() > 0) {
                    Album album = new Album();
                    album.id = j;
                    album.name = string;
                    album.count = countAudioInAlbum(context, j);
                    if (album.count > 0) {
                        arrayList.add(album);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    public List<Album> getAudioAlbumsByDate(Context context) {
        List<Album> arrayList = new ArrayList();
        HashMap hashMap = new HashMap();
        // Newest rows come first, so albums appear in order of their most recently added track.
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, null, null, "date_added DESC");
        String string;
        if (query != null && query.moveToFirst()) {
            int columnIndex = query.getColumnIndex("album");
            int columnIndex2 = query.getColumnIndex("_data");
            int columnIndex3 = query.getColumnIndex("album_id");
            do {
                Long valueOf = Long.valueOf(query.getLong(columnIndex3));
                if (!hashMap.containsKey(valueOf)) {
                    string = query.getString(columnIndex);
                    query.getString(columnIndex2);
                    if (string != null && string.length() > 0) {
                        Album album = new Album();
                        album.id = valueOf.longValue();
                        album.name = string;
                        album.count = countAudioInAlbum(context, valueOf.longValue());
                        if (album.count > 0) {
                            arrayList.add(album);
                        }
                    }
                    // Recorded even when the name is empty, so later rows of that album are not
                    // looked at again.
                    hashMap.put(valueOf, string);
                }
            } while (query.moveToNext());
            hashMap.clear();
        }
        closeQuietly(query);
        return arrayList;
    }

    /**
     * The selection "1) GROUP BY 1,(2" turns the WHERE clause into "WHERE (1) GROUP BY 1,(2)".
     * That groups by the first two projected columns, bucket_id and bucket_display_name, giving
     * one row per bucket.
     */
    public List<Album> getVideoBuckets(Context context) {
        if (Build.VERSION.SDK_INT == 29) {
            return getVideoBucketsByDate(context, true);
        }
        List<Album> arrayList = new ArrayList();
        Cursor query;
        if (Build.VERSION.SDK_INT < 29) {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, "1) GROUP BY 1,(2", null, "bucket_display_name ");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("android:query-arg-sql-group-by", "bucket_display_name");
            bundle.putString("android:query-arg-sql-sort-order", "bucket_display_name");
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, bundle, null);
        }
        if (query == null) {
            return arrayList;
        }
        Log.e("Count", "" + query.getCount());
        if (query.moveToFirst()) {
            int columnIndex = query.getColumnIndex("bucket_display_name");
            int columnIndex2 = query.getColumnIndex("_data");
            int columnIndex3 = query.getColumnIndex("bucket_id");
            do {
                String string = query.getString(columnIndex);
                query.getString(columnIndex2);
                long j = query.getLong(columnIndex3);
                if (string != null && string.length() > 0) {
                    Album album = new Album();
                    album.id = j;
                    album.name = string;
                    album.count = countVideosInBucket(context, j);
                    if (album.count > 0) {
                        arrayList.add(album);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    /**
     * When z is true, only buckets with at least one existing video are returned, with count
     * filled in. When false, every named bucket is returned and count stays 0.
     */
    public List<Album> getVideoBucketsByDate(Context context, boolean z) {
        List<Album> arrayList = new ArrayList();
        HashMap hashMap = new HashMap();
        Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, null, null, "date_added DESC");
        String string;
        if (query != null && query.moveToFirst()) {
            int columnIndex = query.getColumnIndex("bucket_display_name");
            int columnIndex2 = query.getColumnIndex("_data");
            int columnIndex3 = query.getColumnIndex("bucket_id");
            do {
                Long valueOf = Long.valueOf(query.getLong(columnIndex3));
                if (!hashMap.containsKey(valueOf)) {
                    string = query.getString(columnIndex);
                    query.getString(columnIndex2);
                    // Stored before the name check, so a bucket is considered once even when its
                    // name is empty.
                    hashMap.put(valueOf, string);
                    if (string != null && string.length() > 0) {
                        Album album = new Album();
                        album.id = valueOf.longValue();
                        album.name = string;
                        if (!z || (album.count = countVideosInBucket(context, valueOf.longValue())) != 0) {
                            arrayList.add(album);
                        }
                    }
                }
            } while (query.moveToNext());
            hashMap.clear();
        }
        closeQuietly(query);
        Log.e("Albums", "video " + arrayList.size());
        return arrayList;
    }

    /**
     * Lists named buckets without counting files, so count stays 0 and empty buckets are included.
     */
    public List<Album> getVideoBucketsSimple(Context context) {
        Log.e("Album", "video pre");
        if (Build.VERSION.SDK_INT == 29) {
            return getVideoBucketsByDate(context, false);
        }
        Log.e("Album", "video post");
        List<Album> arrayList = new ArrayList();
        Cursor query;
        // API 29 has already returned above, so this branch covers only versions below 29, the
        // same split as getVideoBuckets.
        if (Build.VERSION.SDK_INT < 30) {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, "1) GROUP BY 1,(2", null, "bucket_display_name ");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("android:query-arg-sql-group-by", "bucket_display_name");
            bundle.putString("android:query-arg-sql-sort-order", "bucket_display_name");
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, bundle, null);
        }
        if (query.moveToFirst()) {
            int columnIndex = query.getColumnIndex("bucket_display_name");
            int columnIndex2 = query.getColumnIndex("_data");
            int columnIndex3 = query.getColumnIndex("bucket_id");
            do {
                String string = query.getString(columnIndex);
                query.getString(columnIndex2);
                long j = query.getLong(columnIndex3);
                if (string != null && string.length() > 0) {
                    Album album = new Album();
                    album.id = j;
                    album.name = string;
                    arrayList.add(album);
                }
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    /**
     * i == 0 selects audio and j is an album id. Any other i selects video and j is a bucket id.
     */
    public List<MediaItem> getItems(Context context, int i, long j) {
        if (i == 0) {
            return queryAudioItems(context, j, audioSortOrder);
        }
        return queryVideoItems(context, j, videoSortOrder);
    }

    /**
     * Like queryVideoItems but always uses videoSortOrder, and the duration and size text have no
     * label prefix.
     */
    public List<MediaItem> queryVideosInBucket(Context context, long j) {
        Exception e;
        List<MediaItem> arrayList = new ArrayList();
        try {
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "bucket_id = " + j, null, videoSortOrder);
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("_data");
                int columnIndex2 = query.getColumnIndex("_display_name");
                int columnIndex3 = query.getColumnIndex("_id");
                int columnIndex4 = query.getColumnIndex("_size");
                int columnIndex5 = query.getColumnIndex("duration");
                do {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.path = query.getString(columnIndex);
                    query.getLong(columnIndex3);
                    mediaItem.displayName = query.getString(columnIndex2);
                    int parseInt;
                    try {
                        parseInt = Integer.parseInt(query.getString(columnIndex5));
                        mediaItem.duration = (long) parseInt;
                        mediaItem.durationText = FileUtils.formatDuration(parseInt);
                    } catch (Exception e2) {
                        mediaItem.durationText = "";
                        mediaItem.duration = 0;
                    }
                    long parseLong;
                    try {
                        parseLong = Long.parseLong(query.getString(columnIndex4));
                        mediaItem.sizeText = FileUtils.formatFileSize(parseLong, false);
                    } catch (Exception e3) {
                        mediaItem.sizeText = "";
                    }
                    if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                        arrayList.add(mediaItem);
                    }
                } while (query.moveToNext());
            }
            query.close();
            return arrayList;
        } catch (Exception e4) {
            e = e4;
            e.printStackTrace();
            return arrayList;
        }
    }
}
