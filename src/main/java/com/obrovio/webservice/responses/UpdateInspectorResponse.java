/*
 * Carries an entity inspector list and a resource inspector list for the Serializer, written as
 * "Entities" and "Resources" properties under the root name "UpdateInspectorInfo" rather than the
 * class name. deserialize reads the two lists differently. Entities are built one EntityInspector
 * per child node and added to a new EntitiesInspectorList. The resource child nodes are handed
 * whole to ResourcesInspectorList.deserialize.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.EntityInspector;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class UpdateInspectorResponse implements ISerializable
{
    EntitiesInspectorList mEntities;
    ResourcesInspectorList mResources;

    public UpdateInspectorResponse() {
    }

    public UpdateInspectorResponse(EntitiesInspectorList entities, ResourcesInspectorList resources){
        this.mEntities = entities;
        this.mResources = resources;
    }

    public EntitiesInspectorList getEntities() {
        return mEntities;
    }

    public void setEntities(EntitiesInspectorList entities) {
        this.mEntities = entities;
    }

    public ResourcesInspectorList getResources() {
        return mResources;
    }

    public void setResources(ResourcesInspectorList resources) {
        this.mResources = resources;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "UpdateInspectorInfo" : "");
        // Both wrapper properties are added regardless of null lists; a null list only skips its
        // nested serialize call.
        serializer.addProperty("Entities", null);
        if(mEntities != null)
            mEntities.serialize(serializer, false);
        serializer.addProperty("Resources", null);
        if(mResources != null)
            mResources.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("Entities")) {
                    // A new list is assigned even when the node has no children, so an empty
                    // "Entities" entry yields an empty list, not null.
                    mEntities = new EntitiesInspectorList();
                    if (currentNode.list != null && currentNode.list.size() > 0) {
                        for (Serializer.SerializedNode n : currentNode.list) {
                            // Each child node's own child list feeds one EntityInspector, which is
                            // then passed to add; a child with a null list is handed to
                            // deserialize as is.
                            EntityInspector ins = new EntityInspector();
                            ins.deserialize(n.list);
                            mEntities.add(ins);
                        }
                    }
                } else if (currentNode.name.equals("Resources")) {
                    // Unlike Entities, the whole child list goes to the list type's own
                    // deserialize, with no null or empty check here.
                    mResources = new ResourcesInspectorList();
                    mResources.deserialize(currentNode.list);
                }
            }
        }
    }

}
