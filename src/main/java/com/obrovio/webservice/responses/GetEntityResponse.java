/*
 * Pairs a FechaHora string with an EntityVersion for the Serializer, writing them as a "FechaHora"
 * property and an "entityVersion" wrapper property, and reading them back by those names. The
 * EntityVersion is nested with isRoot false, so only this object's initData uses the root name
 * "GetEntityResponse".
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class GetEntityResponse implements ISerializable {

    String mFechahora;
    EntityVersion mEntity;

    public GetEntityResponse() {
    }

    public GetEntityResponse(String fechahora, EntityVersion entity) {
        this.mFechahora = fechahora;
        this.mEntity = entity;
    }

    public String getFechaHora() {
        return mFechahora;
    }

    public void setFechaHora(String fechahora) {
        this.mFechahora = fechahora;
    }

    public EntityVersion getEntity() {
        return mEntity;
    }

    public void setEntity(EntityVersion entity) {
        this.mEntity = entity;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "GetEntityResponse" : "");
        serializer.addProperty("FechaHora", mFechahora);
        // Unlike GetDataEntityResponse, the "entityVersion" property is added even when mEntity is
        // null; only the nested serialize call is skipped.
        serializer.addProperty("entityVersion", null);
        if(mEntity != null)
            mEntity.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("FechaHora")) {
                    mFechahora = currentNode.value;
                } else if (currentNode.name.equals("entityVersion")) {
                    mEntity = new EntityVersion();
                    mEntity.deserialize(currentNode.list);
                }
            }
        }
    }

}
