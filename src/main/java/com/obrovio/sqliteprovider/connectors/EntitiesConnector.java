package com.obrovio.sqliteprovider.connectors;

import android.database.Cursor;

import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.XmlDataSerialized;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entity tables: one table per entity, named as the entity, with a TEXT column per field and the
 * control columns below. The row's rowid is the EntityRow's row id. Created tables are recorded
 * in [_Entities].
 */
public class EntitiesConnector extends BaseConnector {

    /**
     * INSERT adds the rows (a row whose $PK is already stored replaces it); UPDATE writes the
     * columns given into the stored row of the same row id.
     */
    public enum ActionOperation {
        INSERT,
        UPDATE
    }

    static final String ENTITIES = "_Entities";

    /** Key of the row on the server (its PK values joined). */
    public static final String PK = "$PK";
    /** "1" or "true" when the row is to be deleted on the server. */
    public static final String DELETE = "$delete";
    /** Id of the operation that changed the row, sent so the server does it only once. */
    public static final String OPERATION_ID = "$operation_id";
    /** 1 while the row has changes not yet sent ("ready to send"). */
    public static final String RTS = "$RTS";

    public EntitiesConnector(String key) {
        super(key);
    }

    public void createTables() {
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + ENTITIES + "] ([Name] TEXT NOT NULL PRIMARY KEY)");
    }

    /**
     * Creates the table of the entity, or adds to it the columns of fields it lacks (a newer
     * version of the entity).
     */
    public void createEntity(EntityVersion entity) {
        ArrayList<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        for (FieldVersion field : entity.getColumns()) {
            columns.add(new ColumnDefinition(field.getName(), ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0));
        }
        columns.add(new ColumnDefinition(PK, ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0));
        columns.add(new ColumnDefinition(DELETE, ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0));
        columns.add(new ColumnDefinition(OPERATION_ID, ColumnDefinition.ColumnType.TEXT, "", false, false, false, false, 0));
        // A row the web application saves is pending until it is sent.
        columns.add(new ColumnDefinition(RTS, ColumnDefinition.ColumnType.INTEGER, "1", false, false, false, false, 0));

        if (checkIfTableExists(entity.getName())) {
            addColumns(entity.getName(), columns);
        } else {
            StringBuilder sql = new StringBuilder("CREATE TABLE [").append(entity.getName()).append("] (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(columns.get(i).getSql());
            }
            mDb.execSQL(sql.append(')').toString());
        }
        mDb.execSQL("INSERT OR IGNORE INTO [" + ENTITIES + "] ([Name]) VALUES (?)", new Object[]{entity.getName()});
    }

    /**
     * Adds the columns to every entity table that lacks them.
     */
    public void addColumnsToEntities(ColumnDefinition[] columns) {
        for (String name : getEntityNames()) {
            if (checkIfTableExists(name)) {
                addColumns(name, Arrays.asList(columns));
            }
        }
    }

    private void addColumns(String table, List<ColumnDefinition> columns) {
        TableInfo info = getTableInfo(table);
        for (ColumnDefinition column : columns) {
            if (!info.hasColumn(column.getName())) {
                mDb.execSQL("ALTER TABLE [" + table + "] ADD COLUMN " + column.getSql());
            }
        }
    }

    public ArrayList<String> getEntityNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = mDb.rawQuery("SELECT [Name] FROM [" + ENTITIES + "]", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * Drops every entity table but those named.
     */
    public void dropEntities(String[] except) {
        List<String> kept = Arrays.asList(except);
        for (String name : getEntityNames()) {
            if (!kept.contains(name)) {
                dropTable(name);
            }
        }
    }

    public void dropTable(String table) {
        mDb.execSQL("DROP TABLE IF EXISTS [" + table + "]");
        mDb.execSQL("DELETE FROM [" + ENTITIES + "] WHERE [Name] = ?", new Object[]{table});
    }

    /**
     * Drops the tables that are neither the app's own ("_" names), nor entity tables, nor
     * SQLite's or Android's: those the web applications created for themselves.
     */
    public void dropCustomTables() {
        ArrayList<String> tables = new ArrayList<String>();
        Cursor cursor = mDb.rawQuery("SELECT [name] FROM sqlite_master WHERE type = 'table' "
                + "AND substr([name], 1, 1) <> '_' AND [name] NOT LIKE 'sqlite!_%' ESCAPE '!' "
                + "AND [name] <> 'android_metadata' AND [name] NOT IN (SELECT [Name] FROM [" + ENTITIES + "])", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : tables) {
            mDb.execSQL("DROP TABLE IF EXISTS [" + table + "]");
        }
    }

    /**
     * Rows of the entity still to be sent; 0 when it has no table.
     */
    public int getDataPendingCount(String entityName) {
        if (!checkIfTableExists(entityName)) {
            return 0;
        }
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM [" + entityName + "] WHERE [" + RTS + "] = 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Rows still to be sent, in all entity tables.
     */
    public int getDataPendingCount() {
        int count = 0;
        for (String name : getEntityNames()) {
            count += getDataPendingCount(name);
        }
        return count;
    }

    /**
     * Replaces the rows of the entity's data with up to count rows still to be sent, from the
     * offset-th on in row id order. Each row has every column but $RTS, empty for NULL.
     */
    public void getDataToSend(EntityVersion entity, int offset, int count) {
        Entity data = getData(entity);
        data.clearRows();
        Cursor cursor = mDb.rawQuery("SELECT rowid, * FROM [" + entity.getName() + "] WHERE [" + RTS + "] = 1 "
                + "ORDER BY rowid LIMIT " + count + " OFFSET " + offset, null);
        while (cursor.moveToNext()) {
            EntityRow row = new EntityRow(entity.getName(), cursor.getInt(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i);
                if (!RTS.equals(name)) {
                    String value = cursor.getString(i);
                    row.addColumn(name, value != null ? value : "");
                }
            }
            data.addRow(row);
        }
        cursor.close();
    }

    /**
     * Writes the rows of the entity's data; pending sets $RTS (1: still to be sent). Columns the
     * table does not have are left out.
     */
    public void insertEntity(EntityVersion entity, ActionOperation operation, boolean pending) {
        String table = entity.getName();
        TableInfo info = getTableInfo(table);
        if (info == null) {
            info = new TableInfo();
        }
        mDb.beginTransaction();
        try {
            for (EntityRow row : getData(entity).getRows()) {
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<Object> values = new ArrayList<Object>();
                for (EntityColumn column : row.getColumns()) {
                    if (info.hasColumn(column.getName()) && !RTS.equals(column.getName()) && !names.contains(column.getName())) {
                        names.add(column.getName());
                        values.add(column.getValue());
                    }
                }
                names.add(RTS);
                values.add(pending ? 1 : 0);

                if (operation == ActionOperation.UPDATE) {
                    values.add(row.getRowId());
                    mDb.execSQL("UPDATE [" + table + "] SET " + join(names, "] = ?, [", "[", "] = ?")
                            + " WHERE rowid = ?", values.toArray());
                } else {
                    String pk = row.getColumnValue(PK);
                    if (pk != null && pk.length() > 0) {
                        mDb.execSQL("DELETE FROM [" + table + "] WHERE [" + PK + "] = ?", new Object[]{pk});
                    }
                    mDb.execSQL("INSERT INTO [" + table + "] (" + join(names, "], [", "[", "]") + ") VALUES ("
                            + InternalConnector.placeholders(names.size()) + ")", values.toArray());
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Deletes the stored rows with the row ids of the entity's data.
     */
    public void deleteRows(EntityVersion entity) {
        for (EntityRow row : getData(entity).getRows()) {
            mDb.execSQL("DELETE FROM [" + entity.getName() + "] WHERE rowid = ?", new Object[]{row.getRowId()});
        }
    }

    /**
     * The non-empty $PK values of the entity's rows joined with ","; "" when it has no table.
     */
    public String getPKValuesConcatenated(String entityName) {
        if (!checkIfTableExists(entityName)) {
            return "";
        }
        StringBuilder values = new StringBuilder();
        Cursor cursor = mDb.rawQuery("SELECT [" + PK + "] FROM [" + entityName + "] WHERE [" + PK + "] <> '' ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        cursor.close();
        return values.toString();
    }

    /**
     * The entity's data, created empty (named as the entity) when it has none.
     */
    public static Entity getData(EntityVersion entity) {
        if (entity.getXmlDataSerialized() == null) {
            entity.setXmlDataSerialized(new XmlDataSerialized());
        }
        if (entity.getXmlDataSerialized().getEntity() == null) {
            Entity data = new Entity();
            data.setName(entity.getName());
            entity.getXmlDataSerialized().setEntity(data);
        }
        return entity.getXmlDataSerialized().getEntity();
    }

    private static String join(List<String> names, String separator, String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? separator : "").append(names.get(i));
        }
        return sb.append(suffix).toString();
    }
}
