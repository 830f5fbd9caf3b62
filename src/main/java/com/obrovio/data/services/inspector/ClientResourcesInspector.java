/*
 * Holds a list of UI resources with one synchronization date and converts them through the
 * Serializer format. serialize writes the tag, the base content, a Resources property followed by
 * each resource as a list item and the date; deserialize rebuilds the list and date from child
 * nodes matched by name.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ClientResourcesInspector extends Serializable {
    ArrayList<UIResource> mResources;
    String mSynchronizationDate = "";

    public ClientResourcesInspector() {
    }

    public ClientResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {

        mResources = resources;
        mSynchronizationDate = synchronizationDate;
    }

    public ArrayList<UIResource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<UIResource> resources) {
        mResources = resources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public void serialize(Serializer serializer, boolean list) {
        // In list form the tag is "ResourcesInspector", the same tag the language and platform
        // inspectors use.
        serializer.initData(list ? "ResourcesInspector" : "");

        super.serialize(serializer, list);

        // The property value is null and the resources follow it; a null list writes nothing after
        // it.
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UIResource resource : mResources) {
                resource.serialize(serializer, true);
            }
        }
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));

        serializer.endData(list);
    }

    public void deserialize(ArrayList<Serializer.SerializedNode> childs) {

        if (childs == null)
            return;

        for (Serializer.SerializedNode node : childs) {
            if (node.name.equals("Resources")) {
                // A Resources node with no children keeps the current list, so a new instance
                // stays null instead of getting an empty list.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mResources = new ArrayList<UIResource>();

                    for (Serializer.SerializedNode node1 : node.list) {

                        UIResource resource = new UIResource();
                        resource.deserialize(node1.list);

                        mResources.add(resource);
                    }
                }
            } else if (node.name.equals("SynchronizationDate")) {
                // The date read back goes through getAMPlusDateTime, the counterpart of the
                // getNETDateTime call used when writing.
                mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
            }
        }
    }
}
