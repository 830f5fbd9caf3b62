/*
 * Holds a list of UI language resources with a synchronization date and moves them through the
 * Serializer format, in the same shape as the other resource inspectors but with
 * UILanguageResource items. serialize writes a null-valued Resources property followed by each
 * item as a list item, then the date; deserialize matches nodes by name and rebuilds both fields.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class LanguageResourcesInspector extends Serializable {
    ArrayList<UILanguageResource> mResources;
    String mSynchronizationDate = "";

    public LanguageResourcesInspector() {
    }

    public LanguageResourcesInspector(ArrayList<UILanguageResource> resources, String synchronizationDate) {

        mResources = resources;
        mSynchronizationDate = synchronizationDate;
    }

    public ArrayList<UILanguageResource> getResources() {
        return mResources;
    }

    public void setResources(ArrayList<UILanguageResource> resources) {
        mResources = resources;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    public void serialize(Serializer serializer, boolean list) {
        // Shares the "ResourcesInspector" tag in list form; when embedded as a single value the
        // tag is empty.
        serializer.initData(list ? "ResourcesInspector" : "");

        super.serialize(serializer, list);

        // A null list still writes the empty Resources property, so readers see the property with
        // no items after it.
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UILanguageResource resource : mResources) {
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
                // The list is replaced only when the node has children; otherwise the previous
                // value, null for a new instance, stays.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mResources = new ArrayList<UILanguageResource>();

                    for (Serializer.SerializedNode node1 : node.list) {

                        UILanguageResource resource = new UILanguageResource();
                        // Each UILanguageResource reads its fields from its own child list, the
                        // form written when it was serialized as a list item.
                        resource.deserialize(node1.list);

                        mResources.add(resource);
                    }
                }
            } else if (node.name.equals("SynchronizationDate")) {
                // Date text is stored after passing through getAMPlusDateTime, the counterpart of
                // the getNETDateTime call in serialize.
                mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
            }
        }
    }
}
