/*
 * Pairs a layout id with a synchronization date string and converts both to and from Serializer
 * properties. It mirrors AppVersionResource, with only the id's property name changed.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class LayoutResource extends Serializable {
    /**
     * The id defaults to -1, which deserialize reuses for bad text, and the date defaults to an
     * empty string.
     */
    long mLayoutId = -1L;
    String mSynchronizationDate ="";

    public LayoutResource() {}

    public LayoutResource(long layoutId, String synchronizationDate) {
        mLayoutId = layoutId;
        mSynchronizationDate = synchronizationDate;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public long getLayoutId() {
        return mLayoutId;
    }

    public void setLayoutId(long layoutId) {
        mLayoutId = layoutId;
    }


    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        // ResourcesInspectorGroup passes true here, so each layout element is wrapped in its own
        // "LayoutResource" node.
        String nodeName = (addNode) ? "LayoutResource" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        serializer.addProperty("SynchronizationDate", mSynchronizationDate);
        // The date is written before the id. deserialize matches by name, so this order does not
        // matter when reading.
        serializer.addProperty("LayoutID", String.valueOf(mLayoutId));
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            if (node.name.equals("LayoutID")) {
                try {
                    // A value such as "abc" or null throws NumberFormatException and resets the id
                    // to -1.
                    mLayoutId = Long.parseLong(node.value);
                } catch(NumberFormatException e) {
                    mLayoutId = -1;
                }
                continue;
            }
            if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = node.value;
                continue;
            }
        }
    }
}
