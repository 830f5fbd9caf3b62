package com.obrovio.sqliteprovider.connectors.entities;

import java.util.ArrayList;

/**
 * The columns of a table, in the order "PRAGMA table_info" gives them.
 */
public class TableInfo extends ArrayList<ColumnInfo> {

    public TableInfo() {
    }

    /**
     * Column names are compared without regard to case, as SQLite does.
     */
    public boolean hasColumn(String name) {
        for (ColumnInfo column : this) {
            if (column.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
