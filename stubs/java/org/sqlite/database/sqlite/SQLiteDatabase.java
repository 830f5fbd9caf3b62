/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android Bindings
 * (sqlite.org, native library "sqliteX"), which no package registry serves. It has only the
 * members the app calls, and each one hands on to Android's android.database.sqlite.SQLiteDatabase
 * (a real SQLite under Robolectric); Android's SQL errors come out as this package's exceptions.
 *
 * It does NOT encrypt: a "PRAGMA key = ..." statement goes through unchanged, and stock SQLite
 * ignores a pragma it does not know, so the database file is written in the clear.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import org.sqlite.database.SQLException;

import java.io.File;

public final class SQLiteDatabase {

    /**
     * Only the type of the factory argument; the app always passes null, and Android's default
     * cursors are used.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return mDb.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return mDb.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        try {
            return mDb.replaceOrThrow(table, nullColumnHack, initialValues);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDb.endTransaction();
        } catch (android.database.SQLException e) {
            throw map(e);
        }
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    private static SQLException map(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return new SQLException(e.getMessage(), e);
    }
}
