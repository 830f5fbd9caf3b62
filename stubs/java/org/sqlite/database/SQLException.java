/*
 * Stand-in for org.sqlite.database.SQLException of the SQLite Android Bindings (sqlite.org),
 * which no package registry serves. Only what the app uses: an unchecked SQL error with a
 * message and an optional cause. The stand-in database does not encrypt (see SQLiteDatabase).
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
