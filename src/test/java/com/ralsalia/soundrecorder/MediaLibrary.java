/*
 * Backs the media authority in tests with an in-memory SQLite database. Each URI's path is turned
 * into a table name, and the query, insert, update and delete calls pass straight to that table.
 */
package com.ralsalia.soundrecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The device's media library (authority "media") as an app that targets API 28 sees it: it keeps
 * the _data path that the app writes, which Robolectric's own fake refuses. Tables:
 * audio/media, audio/playlists and audio/playlists/#/members.
 */
public class MediaLibrary extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // create(null) makes an in-memory database, empty for each new provider instance. Columns
        // other than _id take values of any type.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio_media (_id INTEGER PRIMARY KEY, _data, title, mime_type,"
                + " artist, album, duration, date_added, is_music, is_ringtone)");
        mDb.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name)");
        mDb.execSQL("CREATE TABLE audio_playlists_members (_id INTEGER PRIMARY KEY, audio_id, play_order)");
        return true;
    }

    /** "external/audio/playlists/3/members" is the table audio_playlists_members. */
    private static String table(Uri uri) {
        StringBuilder table = new StringBuilder();
        // The first segment, the volume name such as external, is skipped, and numeric segments
        // are dropped.
        for (String segment : uri.getPathSegments().subList(1, uri.getPathSegments().size())) {
            if (!TextUtils.isDigitsOnly(segment)) {
                // Example: external/audio/media/5 gives audio_media, with the id dropped so only
                // the selection picks rows.
                table.append(table.length() == 0 ? "" : "_").append(segment);
            }
        }
        return table.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the insert fails, and that -1 then ends the
        // returned URI.
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
