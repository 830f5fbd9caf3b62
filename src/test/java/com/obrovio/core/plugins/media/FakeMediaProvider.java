package com.obrovio.core.plugins.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/**
 * Test stand-in for the system MediaStore provider (authority "media"), registered in Robolectric:
 * one in-memory table of files with the MediaStore columns. The media type of a row comes from the
 * Uri (images 1, audio 2, video 3) and, as in the MediaStore, the bucket (album) from the folder of
 * _data. It keeps no thumbnails and does not look at the files.
 */
public class FakeMediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " duration INTEGER, description TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    private static int mediaType(Uri uri) {
        String type = uri.getPathSegments().get(1);
        return "images".equals(type) ? 1 : "audio".equals(type) ? 2 : "video".equals(type) ? 3 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        builder.appendWhere("media_type = " + mediaType(uri));
        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File folder = new File(row.getAsString("_data")).getParentFile();
        row.put("media_type", mediaType(uri));
        row.put("bucket_id", folder.getPath().toLowerCase().hashCode());
        row.put("bucket_display_name", folder.getName());
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
