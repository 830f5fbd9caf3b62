/*
 * Pairs an application version id with a synchronization date string and converts both to and from
 * Serializer properties.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class AppVersionResource extends Serializable {
    /**
     * -1 is the default id and also what deserialize stores when the text is not a valid long.
     */
    long mAppVersionId = -1L;
    String mSynchronizationDate ="";

    public AppVersionResource() {}

    public AppVersionResource(long appVersionId, String synchronizationDate) {
        mAppVersionId = appVersionId;
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public long getAppVersionId() {
        return mAppVersionId;
    }

    public void setAppVersionId(long appVersionId) {
        mAppVersionId = appVersionId;
    }


    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        // ResourcesInspectorGroup serializes each element with addNode true, so every element gets
        // its own "AppVersionResource" node.
        String nodeName = (addNode) ? "AppVersionResource" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        // The id is written as decimal text, so 42 becomes "42", which Long.parseLong reads back.
        serializer.addProperty("AppVersionID", String.valueOf(mAppVersionId));
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            if (node.name.equals("AppVersionID")) {
                try {
                    // Text such as "12x", or a null value, throws NumberFormatException and resets
                    // the id to -1.
                    mAppVersionId = Long.parseLong(node.value);
                } catch(NumberFormatException e) {
                    mAppVersionId = -1;
                }
                continue;
            }
            if (node.name.equals("SynchronizationDate")) {
                // The date is kept exactly as text; it is neither parsed nor checked.
                mSynchronizationDate = node.value;
                continue;
            }
        }
    }
}
