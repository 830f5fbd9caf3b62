package com.obrovio.sqliteprovider.connectors.entities;

/**
 * A column of an entity table, as it is written in CREATE TABLE or ALTER TABLE ... ADD COLUMN.
 */
public class ColumnDefinition {

    public enum ColumnType {
        TEXT,
        INTEGER
    }

    private String mName;
    private ColumnType mType;
    private String mDefaultValue;
    private boolean mPrimaryKey;
    private boolean mNotNull;
    private boolean mUnique;
    private boolean mAutoIncrement;
    private int mLength;

    public ColumnDefinition(String name, ColumnType type, String defaultValue, boolean primaryKey,
                            boolean notNull, boolean unique, boolean autoIncrement, int length) {
        this.mName = name;
        this.mType = type;
        this.mDefaultValue = defaultValue;
        this.mPrimaryKey = primaryKey;
        this.mNotNull = notNull;
        this.mUnique = unique;
        this.mAutoIncrement = autoIncrement;
        this.mLength = length;
    }

    public String getName() {
        return mName;
    }

    /**
     * For example [$operation_id] TEXT DEFAULT ''. A null default adds no DEFAULT clause; a
     * length above 0 is written as TEXT(50), which SQLite reads as TEXT.
     */
    public String getSql() {
        StringBuilder sql = new StringBuilder();
        sql.append('[').append(mName).append("] ").append(mType.name());
        if (mLength > 0) {
            sql.append('(').append(mLength).append(')');
        }
        if (mPrimaryKey) {
            sql.append(" PRIMARY KEY");
            if (mAutoIncrement) {
                sql.append(" AUTOINCREMENT");
            }
        }
        if (mNotNull) {
            sql.append(" NOT NULL");
        }
        if (mUnique) {
            sql.append(" UNIQUE");
        }
        if (mDefaultValue != null) {
            sql.append(" DEFAULT '").append(mDefaultValue.replace("'", "''")).append('\'');
        }
        return sql.toString();
    }
}
