/*
 * Combines three ResourceInspector members (platform, language and client) with arrays of
 * AppVersionResource and LayoutResource, and converts the whole group to and from Serializer
 * output. serialize writes each non-null member under a named property. A single inspector's
 * properties follow its property directly, while each array element is wrapped in its own named
 * node. deserialize reverses this by property name. It reads a single inspector from the node's
 * child list and builds one array element from each child node's own list. Members missing from
 * the input keep their current values.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class ResourcesInspectorGroup extends Serializable {

    /**
     * Any of these members may be null; serialize simply leaves out the ones that are.
     */
    ResourceInspector mPlatformResources;
    ResourceInspector mLanguageResources;
    ResourceInspector mClientResources;
    /**
     * The constructor and setters assign arrays directly, so the caller's array instance is the
     * one that gets stored.
     */
    AppVersionResource[] mAppVersionResources;
    LayoutResource[] mLayoutResources;

    public ResourcesInspectorGroup() {}

    public ResourcesInspectorGroup(ResourceInspector platformResources,
                                   ResourceInspector languageResources,
                                   ResourceInspector clientResources,
                                   AppVersionResource[] appVersionResources,
                                   LayoutResource[] appLayoutResources) {
        mPlatformResources = platformResources;
        mLanguageResources = languageResources;
        mClientResources = clientResources;
        mAppVersionResources = appVersionResources;
        mLayoutResources = appLayoutResources;
    }

    public ResourceInspector getPlatformResources() {
        return mPlatformResources;
    }

    public void setPlatformResources(ResourceInspector platformResources) {
        mPlatformResources = platformResources;
    }


    public ResourceInspector getLanguageResources() {
        return mLanguageResources;
    }

    public void setLanguageResources(ResourceInspector languageResources) {
        mLanguageResources = languageResources;
    }


    public ResourceInspector getClientResources() {
        return mClientResources;
    }

    public void setClientResources(ResourceInspector clientResources) {
        mClientResources = clientResources;
    }


    public AppVersionResource[] getAppVersionResources() {
        return mAppVersionResources;
    }

    public void setAppVersionResources(AppVersionResource[] appVersionResources) {
        mAppVersionResources = appVersionResources;
    }


    public LayoutResource[] getAppLayoutResources() {
        return mLayoutResources;
    }

    public void setAppLayoutResources(LayoutResource[] appLayoutResources) {
        mLayoutResources = appLayoutResources;
    }


    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        String nodeName = (addNode) ? "ResourcesInspectorGroup" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        // Each element is serialized with addNode true, which gives it its own
        // "AppVersionResource" child node. An empty array still writes the property, but with no
        // children.
        if (mAppVersionResources != null) {
            serializer.addProperty("AppVersionResourcesInspector", null);
            for (AppVersionResource avr : mAppVersionResources) {
                avr.serialize(serializer, true);
            }
        }
        if (mClientResources != null) {
            serializer.addProperty("ClientResourcesInspector", null);
            // Passing false places the inspector's SynchronizationDate directly under the
            // "ClientResourcesInspector" property, where deserialize expects it.
            mClientResources.serialize(serializer, false);
        }
        if (mLanguageResources != null) {
            serializer.addProperty("LanguageResourcesInspector", null);
            mLanguageResources.serialize(serializer, false);
        }
        if (mLayoutResources != null) {
            serializer.addProperty("LayoutResourcesInspector", null);
            // Layout elements are written the same way, each inside its own "LayoutResource" node.
            for (LayoutResource lr : mLayoutResources) {
                lr.serialize(serializer, true);
            }
        }
        if (mPlatformResources != null) {
            serializer.addProperty("PlatformResourcesInspector", null);
            mPlatformResources.serialize(serializer, false);
        }
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            if (node.name.equals("PlatformResourcesInspector")) {
                // Each inspector property creates a fresh ResourceInspector and fills it from that
                // node's child list.
                mPlatformResources = new ResourceInspector();
                mPlatformResources.deserialize(node.list);
                continue;
            }
            if (node.name.equals("LanguageResourcesInspector")) {
                mLanguageResources = new ResourceInspector();
                mLanguageResources.deserialize(node.list);
                continue;
            }
            if (node.name.equals("ClientResourcesInspector")) {
                mClientResources = new ResourceInspector();
                mClientResources.deserialize(node.list);
                continue;
            }
            if (node.name.equals("AppVersionResourcesInspector")) {
                // A null or empty child list leaves the existing array untouched. An empty array
                // written by serialize therefore reads back as null on a fresh object, not as a
                // zero-length array.
                if (node.list != null && node.list.size() > 0) {
                    ArrayList<AppVersionResource> resources = new ArrayList<>();
                    for (SerializedNode avr : node.list) {
                         AppVersionResource elt = new AppVersionResource();
                         // Each child is an element wrapper whose own list holds that element's
                         // properties. The child's name is not checked.
                         elt.deserialize(avr.list);
                         resources.add(elt);
                    }
                    // Passing a zero-length array makes toArray allocate a correctly sized array,
                    // for example three children give an array of length 3.
                    mAppVersionResources = resources.toArray(new AppVersionResource[0]);
                }
                continue;
            }
            if (node.name.equals("LayoutResourcesInspector")) {
                if (node.list != null && node.list.size() > 0) {
                    ArrayList<LayoutResource> resources = new ArrayList<>();
                    for (SerializedNode lr : node.list) {
                        LayoutResource elt = new LayoutResource();
                        elt.deserialize(lr.list);
                        resources.add(elt);
                    }
                    // The layout array is rebuilt in the same way, one element per child node, in
                    // input order.
                    mLayoutResources = resources.toArray(new LayoutResource[0]);
                }
                continue;
            }
        }
    }
}
