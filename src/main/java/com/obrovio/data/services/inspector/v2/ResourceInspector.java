/*
 * Holds a single synchronization date and converts it to and from one Serializer property.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class ResourceInspector extends Serializable {

    /**
     * The date defaults to an empty string but becomes null if the constructor or setter is given
     * null.
     */
    String mSynchronizationDate ="";

    public ResourceInspector() {}

    public ResourceInspector(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }
    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        // The node is named "ResourcesInspector", not after the class. ResourcesInspectorGroup
        // serializes its members with false, so no node is created in that case.
        String nodeName = (addNode) ? "ResourcesInspector" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            // Any other node name is ignored, and if the date appears twice the last value wins.
            if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = node.value;
                continue;
            }
        }
    }
}
