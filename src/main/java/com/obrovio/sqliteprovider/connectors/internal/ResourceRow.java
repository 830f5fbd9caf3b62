package com.obrovio.sqliteprovider.connectors.internal;

/**
 * A resource file installed on the device: its id on the server, its absolute path and its
 * type (the name of a ResourcesManagerNew.ResourceType).
 */
public class ResourceRow {

    private long mId;
    private String mPath;
    private String mType;

    public ResourceRow(long id, String path, String type) {
        this.mId = id;
        this.mPath = path;
        this.mType = type;
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public String getType() {
        return mType;
    }
}
