/*
 * Holds the UI resources tied to one app, app version and layout, plus a synchronization date, and
 * converts them to and from the Serializer node format. serialize opens with initData, lets the
 * base class write, then emits a Resources property followed by every resource, the date and the
 * three ids, and closes with endData. deserialize walks the parsed child nodes by name and refills
 * the same fields. The date goes out through DateTime.getNETDateTime and comes back through
 * DateTime.getAMPlusDateTime.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppLayoutResourcesInspectorWithDetail extends Serializable {
    ArrayList<UIResource> mResources;
    String mSynchronizationDate = "";
    /**
     * Ids start at -1, and deserialize also stores -1 when a value does not parse, so -1 stands
     * for an id that was never set or could not be read.
     */
    long mAppId = -1;
    long mAppVersionId = -1;
    long mLayoutId = -1;

    public AppLayoutResourcesInspectorWithDetail() {
    }

    public AppLayoutResourcesInspectorWithDetail(ArrayList<UIResource> resources, String synchronizationDate, long AppId, long AppVersionId, long LayoutId) {

        mResources = resources;
        mSynchronizationDate = synchronizationDate;
        mAppId = AppId;
        mAppVersionId = AppVersionId;
        mLayoutId = LayoutId;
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

    public long getLayoutId() {
        return mLayoutId;
    }

    public void setLayoutId(long layoutId) {
        mLayoutId = layoutId;
    }

    public void serialize(Serializer serializer, boolean list) {
        // The type name is used as the tag only when this object is written as a list item;
        // written on its own, the tag is empty.
        serializer.initData(list ? "AppLayoutResourcesInspectorWithDetail" : "");

        super.serialize(serializer, list);

        // Resources carries a null value and the resources follow it as list items; when
        // mResources is null nothing follows, so a null list and an empty list give the same
        // output.
        serializer.addProperty("Resources", null);
        if (mResources != null) {
            for (UIResource resource : mResources) {
                resource.serialize(serializer, true);
            }
        }
        serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));
        serializer.addProperty("AppId", String.valueOf(mAppId));
        serializer.addProperty("AppVersionId", String.valueOf(mAppVersionId));
        serializer.addProperty("LayoutId", String.valueOf(mLayoutId));

        serializer.endData(list);
    }

    public void deserialize(ArrayList<Serializer.SerializedNode> childs) {

        if (childs == null)
            return;

        // Nodes are matched by exact name; unknown names are skipped, and if a name repeats the
        // last node wins.
        for (Serializer.SerializedNode node : childs) {

            if (node.name.equals("Resources")) {
                // A missing or empty Resources list leaves mResources as it was, so a fresh
                // instance keeps null rather than an empty list, while a non-empty one replaces
                // any earlier list.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mResources = new ArrayList<UIResource>();

                    for (Serializer.SerializedNode node1 : node.list) {

                        UIResource resource = new UIResource();
                        // Each resource's own fields are in its child node's list, matching the
                        // list-item form that serialize writes.
                        resource.deserialize(node1.list);

                        mResources.add(resource);
                    }
                }
            } else if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
            } else if (node.name.equals("AppId")) {
                try {
                    // Long.parseLong throws NumberFormatException for null, blank or non-numeric
                    // text such as "12a", so all of these become -1 instead of ending the loop.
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
            } else if (node.name.equals("LayoutId")) {
                try {
                    mLayoutId = Long.parseLong(node.value);
                } catch (NumberFormatException e) {
                    mLayoutId = -1;
                }

            }
        }
    }
}
