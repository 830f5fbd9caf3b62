/*
 * Describes one entity by id and version, with a synchronization date and an update flag, and
 * converts it to and from the Serializer format. serialize writes ID, SynchronizationDate, Update
 * and VERSION_ID after the base class content; deserialize matches child nodes by these names and
 * parses each back into its field. Parse failures in the ids fall back to -1.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntityInspector extends Serializable {
    long mId = -1;
    String mSynchronizationDate = "";
    /**
     * Starts true, but any Update node read by deserialize replaces it, so it stays true only when
     * no such node is present.
     */
    boolean mUpdate = true;
    long mVersionId = -1;
    long mAppId = -1;

    public EntityInspector() {
    }

    public EntityInspector(long id, long versionID, long appId, String synchronizationDate, boolean update) {

        mId = id;
        mSynchronizationDate = synchronizationDate;
        mUpdate = update;
        mVersionId = versionID;
        mAppId = appId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    public void setUpdate(boolean update) {
        mUpdate = update;
    }

    public long getVersionId() {
        return mVersionId;
    }

    public void setVersionId(long versionId) {
        mVersionId = versionId;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    public void serialize(Serializer serializer, boolean list) {
        // The tag is "EntityInspector" only in list form, and empty otherwise.
        serializer.initData(list ? "EntityInspector" : "");

        super.serialize(serializer, list);

        // The names "ID" and "VERSION_ID" must stay identical to the strings deserialize checks,
        // or the values are silently dropped on read.
        serializer.addProperty("ID", String.valueOf(mId));
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));
        // String.valueOf writes "true" or "false", which Boolean.parseBoolean reads back
        // unchanged.
        serializer.addProperty("Update", String.valueOf(mUpdate));
        serializer.addProperty("VERSION_ID", String.valueOf(mVersionId));

        serializer.endData(list);
    }

    public void deserialize(ArrayList<Serializer.SerializedNode> childs) {

        if (childs == null)
            return;

        for (Serializer.SerializedNode node : childs) {

            if (node.name.equals("ID")) {
                try {
                    // Null or non-numeric text throws NumberFormatException and leaves -1, e.g.
                    // "abc" gives -1.
                    mId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mId = -1;
                }
            } else if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
            } else if (node.name.equals("Update")) {
                // Boolean.parseBoolean is true only for "true" in any letter case; "1", "yes", an
                // empty string or null all give false.
                mUpdate = Boolean.parseBoolean(node.value);
            } else if (node.name.equals("VERSION_ID")) {
                try {
                    mVersionId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mVersionId = -1;
                }
            }
        }
    }
}
