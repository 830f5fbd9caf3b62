/*
 * Wraps one SQLite database handle for subclasses. It opens the file, sends an optional key, and
 * runs transactions, existence checks and schema lookups. It also turns text values into numbers,
 * booleans or enum constants, with fallbacks. The handle mDb is shared by every method and stays
 * null until open is called. The transaction and table-existence helpers do nothing when it is
 * null or closed, getTableInfo throws, and the check overloads expect it to be open. The expected
 * call order is open, beginTransaction, setTransactionSuccessful, endTransaction, then close.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.Context;
import android.database.Cursor;

import com.obrovio.sqliteprovider.connectors.entities.ColumnInfo;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;

import java.io.File;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class BaseConnector {

    /**
     * Null until open runs; close does not reset it, so isOpen relies on the handle's own state
     * afterwards.
     */
    SQLiteDatabase mDb = null;
    String mKey = "";

    static class Queries {
        public static String getTable(String tableName){
            // Escape single quotes so the name stays inside the string literal
            return String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'",String.valueOf(tableName).replace("'", "''"));
        }

        public static String getTableInfo(String tableName){
            return String.format("PRAGMA table_info(%s)",tableName);
        }
    }

    public BaseConnector(String key) {
        this.mKey = key;
    }

    /**
     * Opens the database of that name in the app's databases folder (an absolute path is used as
     * it is), creating the folder first.
     */
    public void open(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        // Makes sure the parent folder exists first, since SQLite does not create missing folders.
        // The result is ignored because mkdirs returns false when the folder already exists.
        file.getParentFile().mkdirs();
        open(file.getPath());
    }

    public void open(String filePath) {
        this.mDb = SQLiteDatabase.openOrCreateDatabase(new File(filePath), null);
        if (mKey != null && mKey.length()>0) {
            // Sent right after opening so the key applies before any other statement. Doubling
            // single quotes keeps a key such as it's inside the literal as 'it''s'.
            this.mDb.execSQL(String.format("PRAGMA key = '%s'", mKey.replace("'", "''")));
        }
    }

    public void close() {
        if (this.mDb != null) {
            this.mDb.close();
        }
    }

    public boolean isOpen(){
        if (this.mDb != null) {
            return this.mDb.isOpen();
        }
        return false;
    }

    public void beginTransaction(){
        if (this.mDb!=null && this.mDb.isOpen()){
            this.mDb.beginTransaction();
        }
    }

    public void endTransaction(){
        if (this.mDb!=null && this.mDb.isOpen()){
            // Checking inTransaction lets endTransaction be called after a skipped or already
            // ended beginTransaction without an error.
            if (this.mDb.inTransaction()){
                this.mDb.endTransaction();
            }
        }
    }

    public void setTransactionSuccessful(){
        if (this.mDb!=null && this.mDb.isOpen()){
            this.mDb.setTransactionSuccessful();
        }
    }

    protected boolean checkIfTableExists(String tableName){
        boolean exists=false;
        if (this.mDb!=null && this.mDb.isOpen()){
            String query = Queries.getTable(tableName);
            Cursor dbCursor = this.mDb.rawQuery(query, null);
            // Any returned row means a table with exactly that name exists.
            if (dbCursor.moveToFirst()) {
                exists = true;
            }
            dbCursor.close();
        }
        return exists;
    }

    protected TableInfo getTableInfo(String tableName){
        if (this.mDb==null || !this.mDb.isOpen()) {
            throw new SQLException("La base de datos no está abierta.");
        }
        TableInfo tableInfo = null;
        String sql = Queries.getTableInfo(tableName);
        Cursor cursor = this.mDb.rawQuery(sql,null);
        if (cursor.moveToFirst()){
            tableInfo = new TableInfo();
            do {
                ColumnInfo column = new ColumnInfo();
                // Indexes follow the fixed table_info row layout: cid 0, name 1, type 2, notnull
                // 3, dflt_value 4, pk 5.
                column.setCid(cursor.getInt(0));
                column.setName(cursor.getString(1));
                column.setType(cursor.getString(2));
                column.setNotnull(cursor.getInt(3));
                column.setDflt_value(cursor.getString(4));
                column.setPk(cursor.getInt(5));
                tableInfo.add(column);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tableInfo;
    }

    //region Getters

    protected boolean check(String sql) {
        Cursor cursor = mDb.rawQuery(sql, null);
        // True when the query yields at least one row; the cursor is closed before returning.
        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    protected boolean check(String sql, String[] args) {
        Cursor cursor = mDb.rawQuery(sql, args);
        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    protected boolean check(String tabla, String filtro, String[] args) {
        // Selecting only rowid keeps the test light. filtro is a WHERE clause without the keyword,
        // and its ? placeholders are filled from args.
        Cursor cursor = mDb.query(tabla, new String[]{"rowid"}, filtro, args, null, null, null);
        boolean moveToFirst = cursor.moveToFirst();
        cursor.close();
        return moveToFirst;
    }

    protected int getInteger(String valor, int defValue) {
        int value = defValue;
        // Null, empty or unparsable text such as "12a" gives defValue, while "42" gives 42.
        if (valor != null && valor.length() > 0) {
            try {
                value = Integer.parseInt(valor);
            } catch (NumberFormatException numberFormatException) {

            }
        }
        return value;
    }

    protected long getLong(String valor, long defValue) {
        long value = defValue;
        if (valor != null && valor.length() > 0) {
            try {
                // Works like getInteger but also takes values beyond int range, such as
                // "3000000000".
                value = Long.parseLong(valor);
            } catch (NumberFormatException nfe) {

            }
        }
        return value;
    }

    protected double getDouble(String valor, double defValue) {
        double value = defValue;
        if (valor != null && valor.length() > 0) {
            try {
                // Accepts forms like "1.5" or "1e3"; anything else gives defValue.
                value = Double.parseDouble(valor);
            } catch (NumberFormatException nfe) {

            }
        }
        return value;
    }

    /**
     * Devuelve true cuando el valor es "true" (sin distinguir
     * mayúsculas y minúsculas) y false en cualquier otro caso.
     */
    protected boolean getBoolean(String valor) {
        return Boolean.parseBoolean(valor);
    }

    protected Object getEnum(String type, Class className, Object defValue) {
        Object value = defValue;
        if (type != null && type.length() > 0) {
            try {
                // The name must match a constant exactly, case included. An unknown name gives
                // defValue, and so does a className that is not an enum, since both throw
                // IllegalArgumentException.
                value = java.lang.Enum.valueOf(className, type);
            } catch (IllegalArgumentException iae) {

            }
        }
        return value;
    }
    //endregion
}
