/*
 * Inserts copy the caller's values, tag them with the media type of the URI's table and fill the
 * derived columns. Query, update and delete narrow the shared table to that type and any trailing
 * numeric id before applying the caller's selection. Only audio, video and file tables exist: any
 * other kind, such as images, throws IllegalArgumentException where Android's provider serves it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for Android's media database (MediaStore, authority "media") under Robolectric: one SQLite
 * "files" table as on a device, seen through content://media/<volume>/audio/media, .../video/media,
 * and .../file (optionally /<id>); every volume shares it. On insert it fills what
 * MediaProvider derives from _data (bucket, display name, title) and date_added, album_id for audio.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " mime_type TEXT, media_type INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                + " album TEXT, album_id INTEGER, artist TEXT, year INTEGER, is_music INTEGER)");
        return true;
    }

    /** MediaStore.Files.FileColumns.MEDIA_TYPE of the table the URI names; 0 for the files table. */
    private static int mediaType(Uri uri) {
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        switch (kind) {
            case "file": return 0;
            case "audio": return 2;
            case "video": return 3;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The URI's table and item id joined with the caller's selection; fills args in order. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> terms = new ArrayList<>();
        int type = mediaType(uri);
        if (type > 0) {
            terms.add("media_type = ?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            terms.add("_id = ?");
            args.add(last);
        }
        if (selection != null && !selection.isEmpty()) {
            terms.add("(" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String groupBy,
            String sortOrder, String limit) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(false, "files", projection, where, args.toArray(new String[0]), groupBy, null, sortOrder,
                limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, null, sortOrder, null);
    }

    /** ContentProvider's own version of this drops the group-by. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Bundle a = queryArgs != null ? queryArgs : Bundle.EMPTY;
        return query(uri, projection, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                a.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
                a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), a.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("media_type", mediaType(uri));
        String data = v.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String parent = file.getParent() != null ? file.getParent() : "";
            v.put("bucket_id", parent.toLowerCase(Locale.ROOT).hashCode());
            v.put("bucket_display_name", new File(parent).getName());
            if (v.getAsString("_display_name") == null) {
                v.put("_display_name", file.getName());
            }
            if (v.getAsString("title") == null) {
                String name = file.getName();
                v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            if (v.getAsString("album") != null) {
                // An album is told apart by its name within its folder; ids are kept non-negative.
                v.put("album_id", (v.getAsString("album").toLowerCase(Locale.ROOT) + '/' + parent).hashCode()
                        & Integer.MAX_VALUE);
            }
        }
        v.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas Android's provider answers with types such as
        // vnd.android.cursor.dir/audio for its tables.
        return null;
    }
}
