/*
 * Holds the UI resources of one app version, with its app id, version id and a synchronization
 * date, and moves them through the Serializer format. serialize writes initData, the base content,
 * a null-valued Resources property followed by each resource as a list item, then the date and
 * both ids, and closes with endData. deserialize reads the child nodes back by name, with the date
 * converted by DateTime.getNETDateTime on output and DateTime.getAMPlusDateTime on input.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppVersionResourcesInspectorWithDetail extends Serializable {

    ArrayList<UIResource> mResources;
    String mSynchronizationDate = "";
    long mAppId = -1;
    /**
     * -1 serves as both the unset default and the result of an unparsable id during deserialize.
     */
    long mAppVersionId = -1;

    public AppVersionResourcesInspectorWithDetail() {
    }

    public AppVersionResourcesInspectorWithDetail(ArrayList<UIResource> resources, String synchronizationDate, long AppId, long AppVersionId) {

        mResources = resources;
        mSynchronizationDate = synchronizationDate;
        mAppId = AppId;
        mAppVersionId = AppVersionId;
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

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    public long getAppVersionId() {
        return mAppVersionId;
    }

    public void setAppVersionId(long appVersionId) {
        mAppVersionId = appVersionId;
    }

    public void serialize(Serializer serializer, boolean list) {
        // The class name becomes the tag only in list form; as a single embedded value the tag is
        // left empty.
        serializer.initData(list ? "AppVersionResourcesInspectorWithDetail" : "");

        super.serialize(serializer, list);

        // With mResources null, only the empty Resources property is written, which reads back the
        // same as an empty list.
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UIResource resource : mResources) {
                resource.serialize(serializer, true);
            }
        }
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));
        serializer.addProperty("AppId", String.valueOf(mAppId));
        serializer.addProperty("AppVersionId", String.valueOf(mAppVersionId));

        serializer.endData(list);
    }

    public void deserialize(ArrayList<Serializer.SerializedNode> childs) {

        if (childs == null)
            return;

        // Order of nodes does not matter because each one is dispatched by name; a repeated name
        // overwrites the earlier value.
        for (Serializer.SerializedNode node : childs) {

            if (node.name.equals("Resources")) {
                // Only a non-empty Resources node replaces mResources, so an empty one leaves null
                // on a new instance.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mResources = new ArrayList<UIResource>();

                    for (Serializer.SerializedNode node1 : node.list) {

                        UIResource resource = new UIResource();
                        // The item's fields are taken from the child's own list, the shape
                        // produced when a resource is serialized as a list item.
                        resource.deserialize(node1.list);

                        mResources.add(resource);
                    }
                }
            } else if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
            } else if (node.name.equals("AppId")) {
                try {
                    // Null or malformed text makes parseLong throw, and the catch turns that into
                    // -1, so one bad id does not stop the remaining nodes from being read.
                    mAppId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mAppId = -1;
                }
            } else if (node.name.equals("AppVersionId")) {
                try {
                    mAppVersionId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mAppVersionId = -1;
                }
            }
        }
    }
}
