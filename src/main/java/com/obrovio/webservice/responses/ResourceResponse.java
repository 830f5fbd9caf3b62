/*
 * Wraps one Resource for the Serializer under a "resource" property, reading it back from the node
 * of the same name. deserialize only creates a Resource when that node has children.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.resources.Resource;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourceResponse implements ISerializable{

    Resource mResource;

    public ResourceResponse() {
    }

    public ResourceResponse(Resource resource) {
        this.mResource = resource;
    }

    public Resource getResource() {
        return mResource;
    }

    public void setResources(Resource resource) {
        this.mResource = resource;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "ResourceResponse" : "");
        // The "resource" property is added even when mResource is null; only the nested content is
        // skipped.
        serializer.addProperty("resource", null);
        if(mResource != null)
            mResource.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("resource")) {
                    // A "resource" node with a null or empty child list is skipped, so no blank
                    // Resource is created and the field keeps its previous value, which is null on
                    // a new instance.
                    if (currentNode.list == null || currentNode.list.size() <= 0) continue;
                    mResource = new Resource();
                    mResource.deserialize(currentNode.list);
                }
            }
        }
    }

}
