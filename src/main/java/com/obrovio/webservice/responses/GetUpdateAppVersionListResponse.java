/*
 * Maps a sync answer, made of two id arrays and a date string, between the XML serializer and
 * fields. serialize writes each array as a wrapper property holding one long child per id, then
 * the date. deserialize matches children by name and turns each wrapper's children back into an
 * array through deserializeIds.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Applications of the user: every id, the ids updated since the date asked, and the server's
 * UTC date of this answer
 */
public class GetUpdateAppVersionListResponse implements ISerializable {

    long[] mAllAppIds;
    long[] mUpdateAppIds;
    String mUtcSyncDate;

    public GetUpdateAppVersionListResponse() {
    }

    public long[] getAllAppIds() {
        return mAllAppIds;
    }

    public long[] getUpdateAppIds() {
        return mUpdateAppIds;
    }

    public String getUtcSyncDate() {
        return mUtcSyncDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "GetUpdateAppVersionListResponse" : "");
        serializer.addProperty("allAppIds", null);
        // A null array leaves only the allAppIds property, with no children.
        serializeIds(serializer, mAllAppIds);
        serializer.addProperty("updateAppIds", null);
        serializeIds(serializer, mUpdateAppIds);
        serializer.addProperty("utcSyncDate", mUtcSyncDate);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null) {
            // Unknown names are skipped and node order does not matter; a missing node leaves its
            // field null.
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("allAppIds")) {
                    mAllAppIds = deserializeIds(currentNode.list);
                } else if (currentNode.name.equals("updateAppIds")) {
                    mUpdateAppIds = deserializeIds(currentNode.list);
                } else if (currentNode.name.equals("utcSyncDate")) {
                    mUtcSyncDate = currentNode.value;
                }
            }
        }
    }

    /**
     * Ids as &lt;long&gt; children of the wrapper just added
     */
    private void serializeIds(Serializer serializer, long[] ids) {
        if (ids != null) {
            // initData makes the wrapper added just before the parent of the long entries until
            // endData.
            serializer.initData("");
            for (long id : ids) {
                serializer.addProperty("long", String.valueOf(id));
            }
            serializer.endData(false);
        }
    }

    /**
     * An empty or nil array gives no ids
     */
    private long[] deserializeIds(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes == null) {
            return new long[0];
        }
        long[] ids = new long[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            // Values must parse as decimal longs, or Long.parseLong throws NumberFormatException;
            // children with values "5" and "12" give {5, 12}.
            ids[i] = Long.parseLong(nodes.get(i).value);
        }
        return ids;
    }
}
