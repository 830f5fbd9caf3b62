/*
 * Gathers every resource inspector into one object for the Serializer: single platform, language
 * and client inspectors plus lists of app-version and app-layout inspectors. serialize writes a
 * property for each part, in the order layout, version, client, language, platform, each followed
 * by its content. List items are written in list form, while the single inspectors are written in
 * embedded form with an empty tag. deserialize dispatches child nodes by name, so their order does
 * not matter, and builds a new object for each part it finds.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourcesInspectorList extends Serializable {

    PlatformResourcesInspector mPlatformResources;
    LanguageResourcesInspector mLanguageResources;
    ClientResourcesInspector mClientResources;
    /**
     * Unlike the three single inspectors above, app-version and app-layout data come as lists, one
     * entry for each version or layout.
     */
    ArrayList<AppVersionResourcesInspectorWithDetail> mAppVersionResources;
    ArrayList<AppLayoutResourcesInspectorWithDetail> mAppLayoutResources;

    public ResourcesInspectorList() {

    }

    public ResourcesInspectorList(PlatformResourcesInspector platformResources, LanguageResourcesInspector languageResourcesInspector,
                                  ClientResourcesInspector clientResourcesInspector, ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources,
                                  ArrayList<AppLayoutResourcesInspectorWithDetail> appLayoutResources) {
        mPlatformResources = platformResources;
        mLanguageResources = languageResourcesInspector;
        mClientResources = clientResourcesInspector;
        mAppVersionResources = appVersionResources;
        mAppLayoutResources = appLayoutResources;
    }

    public PlatformResourcesInspector getPlatformResources() {
        return mPlatformResources;
    }

    public void setPlatformResources(PlatformResourcesInspector platformResources) {
        mPlatformResources = platformResources;
    }

    public LanguageResourcesInspector getLanguageResources() {
        return mLanguageResources;
    }

    public void setLanguageResources(LanguageResourcesInspector languageResources) {
        mLanguageResources = languageResources;
    }

    public ClientResourcesInspector getClientResources() {
        return mClientResources;
    }

    public void setClientResources(ClientResourcesInspector clientResources) {
        mClientResources = clientResources;
    }

    public ArrayList<AppVersionResourcesInspectorWithDetail> getAppVersionResources() {
        return mAppVersionResources;
    }

    public void setAppVersionResources(ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources) {
        mAppVersionResources = appVersionResources;
    }

    public ArrayList<AppLayoutResourcesInspectorWithDetail> getAppLayoutResources() {
        return mAppLayoutResources;
    }

    public void setAppLayoutResources(ArrayList<AppLayoutResourcesInspectorWithDetail> appLayoutResources) {
        mAppLayoutResources = appLayoutResources;
    }

    @Override
    public void serialize(Serializer serializer, boolean list) {
        // "Resources" is the tag only when the whole set is itself a list item.
        serializer.initData(list ? "Resources" : "");

        super.serialize(serializer, list);

        // Each layout inspector is written with list set to true, so it brings its own tag and
        // field list; deserialize reads such items through each child's list.
        serializer.addProperty("AppLayoutResourcesInspector", null);
        if (mAppLayoutResources != null) {
            for (AppLayoutResourcesInspectorWithDetail listItem : mAppLayoutResources) {
                listItem.serialize(serializer, true);
            }
        }

        serializer.addProperty("AppVersionResourcesInspector", null);
        if (mAppVersionResources != null) {
            for (AppVersionResourcesInspectorWithDetail listItem : mAppVersionResources) {
                listItem.serialize(serializer, true);
            }
        }

        serializer.addProperty("ClientResourcesInspector", null);
        if (mClientResources != null) {

            // Written with list false, so the client inspector's fields follow without their own
            // tag, and deserialize hands node.list straight to it rather than going one level
            // deeper.
            mClientResources.serialize(serializer, false);

        }

        serializer.addProperty("LanguageResourcesInspector", null);
        if (mLanguageResources != null) {

            mLanguageResources.serialize(serializer, false);

        }
        serializer.addProperty("PlatformResourcesInspector", null);
        if (mPlatformResources != null) {

            mPlatformResources.serialize(serializer, false);

        }

        // A null part still writes its property name with nothing after it, so every one of the
        // five names is present in the output.
        serializer.endData(list);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> childs) {
        if (childs == null)
            return;

        for (Serializer.SerializedNode node : childs) {

            if (node.name.equals("AppLayoutResourcesInspector")) {
                // A layout node with no children leaves mAppLayoutResources as it was, null on a
                // new instance.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mAppLayoutResources = new ArrayList<AppLayoutResourcesInspectorWithDetail>();

                    for (Serializer.SerializedNode node1 : node.list) {

                        AppLayoutResourcesInspectorWithDetail obj = new AppLayoutResourcesInspectorWithDetail();
                        // The item's fields come from its own child list, matching the list-item
                        // form used in serialize.
                        obj.deserialize(node1.list);

                        mAppLayoutResources.add(obj);
                    }
                }
            } else if (node.name.equals("AppVersionResourcesInspector")) {
                // Unlike the other branches, this one always installs a new list, so a version
                // node with no children yields an empty list rather than keeping the previous
                // value.
                mAppVersionResources = new ArrayList<AppVersionResourcesInspectorWithDetail>();

                if (node.list != null) {
                    for (Serializer.SerializedNode node1 : node.list) {

                        AppVersionResourcesInspectorWithDetail obj = new AppVersionResourcesInspectorWithDetail();
                        obj.deserialize(node1.list);

                        mAppVersionResources.add(obj);
                    }
                }

            } else if (node.name.equals("ClientResourcesInspector")) {
                // A single inspector is created only when its node has children; the node's list
                // is its field list because it was written in embedded form.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mClientResources = new ClientResourcesInspector();
                    mClientResources.deserialize(node.list);
                }
            } else if (node.name.equals("LanguageResourcesInspector")) {
                if ((node.list != null) && (node.list.size() > 0)) {
                    mLanguageResources = new LanguageResourcesInspector();
                    mLanguageResources.deserialize(node.list);
                }
            } else if (node.name.equals("PlatformResourcesInspector")) {
                // As with the client and language parts, an empty platform node leaves
                // mPlatformResources null on a new instance.
                if ((node.list != null) && (node.list.size() > 0)) {
                    mPlatformResources = new PlatformResourcesInspector();
                    mPlatformResources.deserialize(node.list);

                }
            }
        }
    }
}
