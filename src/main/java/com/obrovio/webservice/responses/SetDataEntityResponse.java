/*
 * Wraps one EntityData for the Serializer, writing it under an "entityData" property only when it
 * is present and rebuilding it from the node of that name on read. It uses the same "entityData"
 * name as GetDataEntityResponse but has no FechaHora field.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SetDataEntityResponse implements ISerializable {

    EntityData mData;

    public SetDataEntityResponse() {
    }

    public SetDataEntityResponse(EntityData data){
        this.mData = data;
    }

    public EntityData getData() {
        return mData;
    }

    public void setData(EntityData data) {
        this.mData = data;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "SetDataEntityResponse" : "");
        // The entity data goes under an "entityData" wrapper property, the name deserialize reads.
        // A null mData leaves initData followed directly by endData.
        if(mData != null) {
            serializer.addProperty("entityData", null);
            mData.serialize(serializer, false);
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                // Each "entityData" node creates a fresh EntityData from its children, so
                // duplicates keep the last one. A list without that node leaves mData unchanged,
                // and a node with a null name throws NullPointerException.
                if (currentNode.name.equals("entityData")) {
                    mData = new EntityData();
                    mData.deserialize(currentNode.list);
                }
            }
        }
    }
}
