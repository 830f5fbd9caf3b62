/*
 * Pairs an application ID with the sync state of its entities and serializes both, as AppID and as
 * an Entities list of named nodes, then rebuilds them from a node list. toString gives a compact
 * log form built from each entity's own toString.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One application and the sync markers of its entities. -1 marks an app ID that is not set.
 */
public class ApplicationEntities extends Serializable {

    long mAppId = -1;
    /**
     * Null until set or read; serialize and toString both treat null as no entities.
     */
    EntityUpdateInspectorBase[] mEntities;

    public ApplicationEntities() {
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    public void setEntities(EntityUpdateInspectorBase[] entities) {
        mEntities = entities;
    }

    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        String nodeName = (addNode) ? "ApplicationEntities" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        // An unset ID goes out as "-1".
        serializer.addProperty("AppID", String.valueOf(mAppId));
        // Each entity is its own EntityUpdateInspectorBase node under Entities.
        serializer.addProperty("Entities", null);
        if (mEntities != null) {
            for (EntityUpdateInspectorBase entity : mEntities) {
                entity.serialize(serializer, true);
            }
        }
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            if (node.name.equals("AppID")) {
                try {
                    // Long.parseLong fails on a missing or non-numeric value, e.g. "7a", and the
                    // ID then falls back to -1, the unset marker.
                    mAppId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mAppId = -1;
                }
                continue;
            }
            if (node.name.equals("Entities")) {
                ArrayList<EntityUpdateInspectorBase> entities = new ArrayList<>();
                if (node.list != null) {
                    for (SerializedNode e : node.list) {
                        EntityUpdateInspectorBase elt = new EntityUpdateInspectorBase();
                        elt.deserialize(e.list);
                        entities.add(elt);
                    }
                }
                // Entities are gathered in a list first because the count is only known after the
                // loop, then copied to an exact-size array. An empty Entities node gives a
                // zero-length array, not null.
                mEntities = entities.toArray(new EntityUpdateInspectorBase[0]);
                continue;
            }
        }
    }

    /**
     * App ID and its entities, e.g. "7:[12-3(d){}, 13-1(d){}]".
     */
    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale.
        StringBuilder sb = new StringBuilder(String.format(Locale.ENGLISH, "%d:[", mAppId));
        if (mEntities != null) {
            // A separator goes before every element except the first: with two entities A and B
            // the text is "7:[A, B]", and with none it is "7:[]".
            for (int i = 0; i < mEntities.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(mEntities[i]);
            }
        }
        return sb.append(']').toString();
    }
}
