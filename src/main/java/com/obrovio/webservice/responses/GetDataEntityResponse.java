/*
 * Pairs a FechaHora string with an EntityData and writes them as "FechaHora" and "entityData"
 * properties, reading them back by the same names. serialize and deserialize must keep these names
 * in step. On read, a new EntityData is built from the child nodes of the "entityData" entry.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class GetDataEntityResponse implements ISerializable {

    String mFechahora;
    EntityData mData;

    public GetDataEntityResponse() {
    }

    public GetDataEntityResponse(String fechaHora, EntityData data){
        this.mFechahora = fechaHora;
        this.mData = data;
    }

    public String getFechaHora() {
        return mFechahora;
    }

    public void setFechaHora(String fechaHora) {
        this.mFechahora = fechaHora;
    }

    public EntityData getData() {
        return mData;
    }

    public void setData(EntityData data) {
        this.mData = data;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        // The root uses the type name and nested calls pass "". The entity data goes under an
        // "entityData" wrapper property, the name deserialize reads.
        serializer.initData(isRoot ? "GetDataEntityResponse" : "");
        // FechaHora is added even when mFechahora is null; how a null value is written is left to
        // the Serializer.
        serializer.addProperty("FechaHora", mFechahora);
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
                // Names are compared case-sensitively, so "FechaHora" must match serialize
                // exactly; unmatched nodes are skipped, and a missing "entityData" node leaves
                // mData as it was.
                if (currentNode.name.equals("FechaHora")) {
                    mFechahora = currentNode.value;
                } else if (currentNode.name.equals("entityData")) {
                    mData = new EntityData();
                    mData.deserialize(currentNode.list);
                }
            }
        }
    }
}
