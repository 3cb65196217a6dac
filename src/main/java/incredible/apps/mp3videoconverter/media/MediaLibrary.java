/*
 * Reads audio and video entries from the Android MediaStore and turns them into Album groups and
 * MediaItem lists for display. The album-listing methods choose a query form by SDK level. On API
 * 29 they walk a date-sorted cursor and drop repeated ids with a map. Below it they inject a GROUP
 * BY into the selection string, and above it they pass group-by and sort-order keys in a Bundle.
 * Album counts come from a second query per album, and the item queries list one album or bucket,
 * keeping only rows whose file exists (audio must also carry a listed extension).
 */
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

public class MediaLibrary {
    /**
     * Passed as the sort order by getItems; being public, static and mutable, a change here
     * affects every later getItems call.
     */
    public static String audioSortOrder;
    public static String videoSortOrder;
    /**
     * Held for getInstance; the instance methods keep no state of their own and share only the
     * static fields.
     */
    private static final MediaLibrary INSTANCE = new MediaLibrary();
    /**
     * isSupportedAudio matches with List.contains, which is exact and case-sensitive, so an entry
     * must equal the string FileUtils.getFileExtension returns.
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

    /**
     * Holds an audio album (id is album_id) or a video bucket (id is bucket_id). count is the
     * number of existing, matching items, or 0 where a caller skips counting. items is not filled
     * by this class.
     */
    public static class Album {
        public int count;
        public long id;
        public List<MediaItem> items = new ArrayList();
        public String name;
    }

    /**
     * duration holds the MediaStore duration column as parsed, or 0 when that fails. The text
     * fields default to "" so a failed parse leaves them blank rather than null.
     */
    public static class MediaItem {
        public long duration;
        public String displayName;
        public String durationText = "";
        public String path;
        public String sizeText = "";
    }

    /**
     * Null is ignored and any Throwable from close is swallowed, so this can run in catch blocks
     * without masking the first error.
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
     * Items that fail the extension check or whose path does not exist are
     * skipped, so the result can be shorter than the cursor.
     */
    private List<MediaItem> queryAudioItems(Context context, long albumId, String sortOrder) {
        // Audio rows are selected by album_id. A null cursor or a failure anywhere ends in the
        // catch, which returns whatever was collected so far.
        List<MediaItem> items = new ArrayList();
        Cursor query = null;
        try {
            // The selection is built by concatenating a long, so only a number can enter the SQL
            // text.
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "_size", "duration", "mime_type"}, "album_id = " + albumId, null, sortOrder);
            // moveToFirst is false on an empty cursor, so an album with no rows yields an empty
            // list.
            if (query.moveToFirst()) {
                int dataColumn = query.getColumnIndex("_data");
                int nameColumn = query.getColumnIndex("_display_name");
                int idColumn = query.getColumnIndex("_id");
                int sizeColumn = query.getColumnIndex("_size");
                int durationColumn = query.getColumnIndex("duration");
                do {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.path = query.getString(dataColumn);
                    if (isSupportedAudio(mediaItem.path)) {
                        query.getLong(idColumn);
                        mediaItem.displayName = query.getString(nameColumn);
                        try {
                            // The duration column is read as a string and parsed; a null or
                            // non-numeric value lands in the catch and leaves duration 0 with
                            // blank text. For "215000", duration becomes 215000 and the text is
                            // the duration label, ":", then formatDuration(215000).
                            int duration = Integer.parseInt(query.getString(durationColumn));
                            mediaItem.duration = duration;
                            mediaItem.durationText = context.getString(R.string.duration) + ":" + FileUtils.formatDuration(duration);
                        } catch (Exception e) {
                            mediaItem.durationText = "";
                            mediaItem.duration = 0;
                        }
                        try {
                            // The size is parsed the same way. It gets its own try so a bad size
                            // does not discard a good duration.
                            long size = Long.parseLong(query.getString(sizeColumn));
                            mediaItem.sizeText = context.getString(R.string.size) + ":" + FileUtils.formatFileSize(size, false);
                        } catch (Exception e) {
                            mediaItem.sizeText = "";
                        }
                        if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                            items.add(mediaItem);
                        }
                    }
                } while (query.moveToNext());
            }
            // Closed on the success path; the catch closes through closeQuietly so a failure
            // mid-scan does not leave the cursor open.
            query.close();
            return items;
        } catch (Exception e) {
            // The failure is only printed, so a caller cannot tell an error from a short album.
            e.printStackTrace();
            closeQuietly(query);
            return items;
        }
    }

    public static MediaLibrary getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up one video by its exact stored path, bound as an argument. It returns null when
     * there is no row, when the file is gone from disk, or on any exception. Unlike
     * queryVideoItems, the texts carry no label prefix.
     */
    public static MediaItem findVideoByPath(Context context, String path) {
        Cursor query = null;
        try {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "_data = ?", new String[]{path}, null);
            // A cursor with no columns or no rows means the path is not indexed.
            if (query.getColumnCount() <= 0 || !query.moveToFirst()) {
                query.close();
                return null;
            }
            int dataColumn = query.getColumnIndex("_data");
            int nameColumn = query.getColumnIndex("_display_name");
            int idColumn = query.getColumnIndex("_id");
            int sizeColumn = query.getColumnIndex("_size");
            int durationColumn = query.getColumnIndex("duration");
            MediaItem mediaItem = new MediaItem();
            mediaItem.path = query.getString(dataColumn);
            query.getLong(idColumn);
            mediaItem.displayName = query.getString(nameColumn);
            try {
                int duration = Integer.parseInt(query.getString(durationColumn));
                mediaItem.duration = duration;
                mediaItem.durationText = FileUtils.formatDuration(duration);
            } catch (Exception e) {
                mediaItem.durationText = "";
                mediaItem.duration = 0;
            }
            try {
                mediaItem.sizeText = FileUtils.formatFileSize(Long.parseLong(query.getString(sizeColumn)), false);
            } catch (Exception e) {
                mediaItem.sizeText = "";
            }
            // A row can outlive its file, so the disk check decides the result.
            if (mediaItem.path == null || !new File(mediaItem.path).exists()) {
                query.close();
                return null;
            }
            return mediaItem;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including after an explicit close, which closeQuietly
            // tolerates.
            closeQuietly(query);
        }
    }

    /**
     * Builds an item straight from a file without the MediaStore. It returns null if the file does
     * not exist, and the name is the file name with its extension stripped.
     */
    public static MediaItem createVideoItem(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        MediaItem mediaItem = new MediaItem();
        mediaItem.displayName = FileUtils.stripExtension(file.getName());
        mediaItem.path = file.getAbsolutePath();
        try {
            mediaItem.sizeText = FileUtils.formatFileSize(file.length(), false);
            // The duration comes from Incredibletool and is stored as a long, then cast to int for
            // formatting. If that call throws, sizeText is already set and durationText becomes
            // "Unknown" rather than "".
            mediaItem.durationText = FileUtils.formatDuration((int) (mediaItem.duration = Incredibletool.getVideoDuration(mediaItem.path)));
        } catch (Exception e) {
            e.printStackTrace();
            mediaItem.durationText = "Unknown";
        }
        return mediaItem;
    }

    /**
     * Same steps as queryAudioItems, keyed by bucket_id and with no extension filter. It adds
     * label prefixes and drops rows whose file is missing.
     */
    private List<MediaItem> queryVideoItems(Context context, long bucketId, String sortOrder) {
        List<MediaItem> items = new ArrayList();
        try {
            // A null cursor throws here and is caught, giving an empty list.
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "bucket_id = " + bucketId, null, sortOrder);
            if (query.moveToFirst()) {
                int dataColumn = query.getColumnIndex("_data");
                int nameColumn = query.getColumnIndex("_display_name");
                int idColumn = query.getColumnIndex("_id");
                int sizeColumn = query.getColumnIndex("_size");
                int durationColumn = query.getColumnIndex("duration");
                do {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.path = query.getString(dataColumn);
                    query.getLong(idColumn);
                    mediaItem.displayName = query.getString(nameColumn);
                    try {
                        int duration = Integer.parseInt(query.getString(durationColumn));
                        mediaItem.duration = duration;
                        mediaItem.durationText = context.getString(R.string.duration) + ":" + FileUtils.formatDuration(duration);
                    } catch (Exception e) {
                        mediaItem.durationText = "";
                        mediaItem.duration = 0;
                    }
                    try {
                        long size = Long.parseLong(query.getString(sizeColumn));
                        mediaItem.sizeText = context.getString(R.string.size) + ":" + FileUtils.formatFileSize(size, false);
                    } catch (Exception e) {
                        mediaItem.sizeText = "";
                    }
                    if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                        items.add(mediaItem);
                    }
                } while (query.moveToNext());
            }
            query.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }
    }

    /**
     * A path passes only if the file exists and its extension is in audioExtensions.
     */
    private static boolean isSupportedAudio(String path) {
        File file = new File(path);
        if (file.exists()) {
            return audioExtensions.contains(FileUtils.getFileExtension(file.getName()));
        }
        return false;
    }

    /**
     * Applies the same filter as queryAudioItems, so count matches what getItems will list for
     * that album. For example, rows a.mp3 (present), b.flac and c.mp3 (deleted) count 1. It
     * returns the partial count on failure.
     */
    private int countAudioInAlbum(Context context, long albumId) {
        int count = 0;
        Cursor query = null;
        try {
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "album_id = " + albumId, null, null);
            if (query.getCount() > 0 && query.moveToFirst()) {
                do {
                    if (isSupportedAudio(query.getString(0))) {
                        count++;
                    }
                } while (query.moveToNext());
            }
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(query);
        }
        return count;
    }

    /**
     * Counts rows whose file exists, with no extension filter, matching what queryVideoItems
     * keeps.
     */
    private int countVideosInBucket(Context context, long bucketId) {
        int count = 0;
        try {
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "bucket_id = " + bucketId, null, null);
            if (query.getCount() > 0 && query.moveToFirst()) {
                do {
                    if (new File(query.getString(0)).exists()) {
                        count++;
                    }
                } while (query.moveToNext());
            }
            query.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * API 29 delegates to the date-ordered walk. Other levels group in SQL, then drop albums with
     * no name or with a zero count.
     */
    public List<Album> getAudioAlbums(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return getAudioAlbumsByDate(context);
        }
        List<Album> albums = new ArrayList();
        Cursor query;
        // Below API 29 the provider wraps the selection in parentheses, giving WHERE (1) GROUP BY
        // 1,(2). This groups on the first two projected columns, album_id and album.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The selection closes the WHERE clause early to append a GROUP BY
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, "1) GROUP BY 1,(2", null, "album ");
        } else {
            // These keys are the ContentResolver SQL group-by and sort-order query arguments.
            // Grouping here is by album name only, so albums sharing a name come back as one row
            // with one album_id.
            Bundle bundle = new Bundle();
            bundle.putString("android:query-arg-sql-group-by", "album");
            bundle.putString("android:query-arg-sql-sort-order", "album");
            query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, bundle, null);
        }
        int nameColumn = query.getColumnIndex("album");
        int dataColumn = query.getColumnIndex("_data");
        int idColumn = query.getColumnIndex("album_id");
        if (query.moveToFirst()) {
            do {
                String name = query.getString(nameColumn);
                query.getString(dataColumn);
                long albumId = query.getLong(idColumn);
                // Rows with a null or empty album name are skipped even when they hold tracks.
                if (name != null && name.length() > 0) {
                    Album album = new Album();
                    album.id = albumId;
                    album.name = name;
                    // One extra query per album; albums whose files are all missing or unsupported
                    // are left out.
                    album.count = countAudioInAlbum(context, albumId);
                    if (album.count > 0) {
                        albums.add(album);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();
        return albums;
    }

    /**
     * Walks every audio row, newest first, and takes the first row seen for each album id. Albums
     * therefore come out ordered by their most recently added track. For rows (5, newest), (7),
     * (5, older), the result is albums 5 then 7.
     */
    public List<Album> getAudioAlbumsByDate(Context context) {
        List<Album> albums = new ArrayList();
        HashMap seen = new HashMap();
        Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "album", "_data"}, null, null, "date_added DESC");
        if (query != null && query.moveToFirst()) {
            int nameColumn = query.getColumnIndex("album");
            int dataColumn = query.getColumnIndex("_data");
            int idColumn = query.getColumnIndex("album_id");
            do {
                // Boxed so the map compares ids by value.
                Long albumId = query.getLong(idColumn);
                if (!seen.containsKey(albumId)) {
                    String name = query.getString(nameColumn);
                    query.getString(dataColumn);
                    if (name != null && name.length() > 0) {
                        Album album = new Album();
                        album.id = albumId;
                        album.name = name;
                        album.count = countAudioInAlbum(context, albumId);
                        if (album.count > 0) {
                            albums.add(album);
                        }
                    }
                    // Recorded even when the name is empty or the count is 0, so each album id is
                    // examined at most once.
                    seen.put(albumId, name);
                }
            } while (query.moveToNext());
            seen.clear();
        }
        // closeQuietly covers the null-cursor case, which then returns an empty list.
        closeQuietly(query);
        return albums;
    }

    /**
     * Same structure as getAudioAlbums, applied to video buckets. Below API 29 it groups by
     * (bucket_id, name), above it by display name only. A null cursor returns an empty list.
     */
    public List<Album> getVideoBuckets(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return getVideoBucketsByDate(context, true);
        }
        List<Album> albums = new ArrayList();
        Cursor query;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, "1) GROUP BY 1,(2", null, "bucket_display_name ");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("android:query-arg-sql-group-by", "bucket_display_name");
            bundle.putString("android:query-arg-sql-sort-order", "bucket_display_name");
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, bundle, null);
        }
        if (query == null) {
            return albums;
        }
        // Logs the raw grouped row count at error level.
        Log.e("Count", "" + query.getCount());
        if (query.moveToFirst()) {
            int nameColumn = query.getColumnIndex("bucket_display_name");
            int dataColumn = query.getColumnIndex("_data");
            int idColumn = query.getColumnIndex("bucket_id");
            do {
                String name = query.getString(nameColumn);
                query.getString(dataColumn);
                long bucketId = query.getLong(idColumn);
                if (name != null && name.length() > 0) {
                    Album album = new Album();
                    album.id = bucketId;
                    album.name = name;
                    album.count = countVideosInBucket(context, bucketId);
                    if (album.count > 0) {
                        albums.add(album);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();
        return albums;
    }

    /**
     * When skipEmpty is true, only buckets with at least one existing video are returned, with count
     * filled in. When false, every named bucket is returned and count stays 0.
     */
    public List<Album> getVideoBucketsByDate(Context context, boolean skipEmpty) {
        List<Album> albums = new ArrayList();
        HashMap seen = new HashMap();
        Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, null, null, "date_added DESC");
        if (query != null && query.moveToFirst()) {
            int nameColumn = query.getColumnIndex("bucket_display_name");
            int dataColumn = query.getColumnIndex("_data");
            int idColumn = query.getColumnIndex("bucket_id");
            do {
                // Keyed by bucket id; the first, newest row of each bucket fixes its place in the
                // result.
                Long bucketId = query.getLong(idColumn);
                if (!seen.containsKey(bucketId)) {
                    String name = query.getString(nameColumn);
                    query.getString(dataColumn);
                    seen.put(bucketId, name);
                    if (name != null && name.length() > 0) {
                        Album album = new Album();
                        album.id = bucketId;
                        album.name = name;
                        // The || short-circuits: with skipEmpty false, no count query runs and
                        // count stays 0. With skipEmpty true, a bucket with two rows, one deleted,
                        // is kept with count 1.
                        if (!skipEmpty || (album.count = countVideosInBucket(context, bucketId)) != 0) {
                            albums.add(album);
                        }
                    }
                }
            } while (query.moveToNext());
            seen.clear();
        }
        closeQuietly(query);
        Log.e("Albums", "video " + albums.size());
        return albums;
    }

    /**
     * Lists named buckets without counting them, so every count is 0. No existence check is made
     * here.
     */
    public List<Album> getVideoBucketsSimple(Context context) {
        Log.e("Album", "video pre");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return getVideoBucketsByDate(context, false);
        }
        Log.e("Album", "video post");
        List<Album> albums = new ArrayList();
        Cursor query;
        // API 29 has already returned, so this branch only runs below it, matching the split in
        // getVideoBuckets. The cursor is not null-checked here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, "1) GROUP BY 1,(2", null, "bucket_display_name ");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("android:query-arg-sql-group-by", "bucket_display_name");
            bundle.putString("android:query-arg-sql-sort-order", "bucket_display_name");
            query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, bundle, null);
        }
        if (query.moveToFirst()) {
            int nameColumn = query.getColumnIndex("bucket_display_name");
            int dataColumn = query.getColumnIndex("_data");
            int idColumn = query.getColumnIndex("bucket_id");
            do {
                String name = query.getString(nameColumn);
                query.getString(dataColumn);
                long bucketId = query.getLong(idColumn);
                if (name != null && name.length() > 0) {
                    Album album = new Album();
                    album.id = bucketId;
                    album.name = name;
                    albums.add(album);
                }
            } while (query.moveToNext());
        }
        query.close();
        return albums;
    }

    /**
     * type 0 selects audio and id is an album id. Any other type selects video and id is a bucket id.
     */
    public List<MediaItem> getItems(Context context, int type, long id) {
        if (type == 0) {
            return queryAudioItems(context, id, audioSortOrder);
        }
        return queryVideoItems(context, id, videoSortOrder);
    }

    /**
     * Same steps as queryVideoItems using videoSortOrder, but the texts have no label prefix. For
     * example, sizeText is just formatFileSize(size, false).
     */
    public List<MediaItem> queryVideosInBucket(Context context, long bucketId) {
        List<MediaItem> items = new ArrayList();
        try {
            Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name", "duration", "mime_type", "_size"}, "bucket_id = " + bucketId, null, videoSortOrder);
            if (query.moveToFirst()) {
                int dataColumn = query.getColumnIndex("_data");
                int nameColumn = query.getColumnIndex("_display_name");
                int idColumn = query.getColumnIndex("_id");
                int sizeColumn = query.getColumnIndex("_size");
                int durationColumn = query.getColumnIndex("duration");
                do {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.path = query.getString(dataColumn);
                    query.getLong(idColumn);
                    mediaItem.displayName = query.getString(nameColumn);
                    try {
                        int duration = Integer.parseInt(query.getString(durationColumn));
                        mediaItem.duration = duration;
                        mediaItem.durationText = FileUtils.formatDuration(duration);
                    } catch (Exception e) {
                        mediaItem.durationText = "";
                        mediaItem.duration = 0;
                    }
                    try {
                        long size = Long.parseLong(query.getString(sizeColumn));
                        mediaItem.sizeText = FileUtils.formatFileSize(size, false);
                    } catch (Exception e) {
                        mediaItem.sizeText = "";
                    }
                    if (mediaItem.path != null && new File(mediaItem.path).exists()) {
                        items.add(mediaItem);
                    }
                } while (query.moveToNext());
            }
            query.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }
    }
}
