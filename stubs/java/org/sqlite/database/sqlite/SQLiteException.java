/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteException of the SQLite Android Bindings
 * (sqlite.org). The stand-in SQLiteDatabase raises it in place of Android's own
 * android.database.sqlite.SQLiteException. It does not encrypt anything.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
