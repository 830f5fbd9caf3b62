/*
 * Holds one column's description, with a setter and a getter for each field; it checks nothing
 * itself.
 */
package com.obrovio.sqliteprovider.connectors.entities;

/**
 * One row of "PRAGMA table_info": a column of a table.
 */
public class ColumnInfo {

    private int mCid;
    private String mName;
    private String mType;
    /**
     * 1 when the column is declared NOT NULL, 0 otherwise, as SQLite reports it.
     */
    private int mNotnull;
    private String mDflt_value;
    /**
     * 0 for a column outside the primary key; otherwise its 1-based position within the key.
     */
    private int mPk;

    public ColumnInfo() {
    }

    public int getCid() {
        return mCid;
    }

    public void setCid(int cid) {
        this.mCid = cid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public int getNotnull() {
        return mNotnull;
    }

    public void setNotnull(int notnull) {
        this.mNotnull = notnull;
    }

    public String getDflt_value() {
        return mDflt_value;
    }

    public void setDflt_value(String dflt_value) {
        this.mDflt_value = dflt_value;
    }

    public int getPk() {
        return mPk;
    }

    public void setPk(int pk) {
        this.mPk = pk;
    }
}
