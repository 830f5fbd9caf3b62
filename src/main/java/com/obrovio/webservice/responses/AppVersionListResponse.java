/*
 * Carries a list of application versions between the XML serializer and the app. serialize writes
 * an appVersions element followed by each version, and deserialize rebuilds the list from the
 * nodes of a parsed appVersions element. The list is set by setAppVersions or deserialize and read
 * by getAppVersions.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppVersionListResponse implements ISerializable {

    ArrayList<ApplicationVersion> mAppVersions;

    public AppVersionListResponse() {
    }

    public ArrayList<ApplicationVersion> getAppVersions() {
        return mAppVersions;
    }

    public void setAppVersions(ArrayList<ApplicationVersion> appVersions) {
        this.mAppVersions = appVersions;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "AppVersionListResponse" : "");
        // Each version writes its own tag inside the wrapper
        serializer.addProperty("appVersions", null);
        // A null list still writes the appVersions element, with no versions after it.
        if (mAppVersions != null) {
            for (ApplicationVersion appVersion : mAppVersions) {
                appVersion.serialize(serializer, true);
            }
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null) {
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("appVersions")) {
                    // Each appVersions node starts a new list, so a later one replaces an earlier
                    // one; with no such node the field keeps its previous value.
                    mAppVersions = new ArrayList<ApplicationVersion>();
                    if (currentNode.list != null) {
                        for (Serializer.SerializedNode n : currentNode.list) {
                            // Child names are not checked: every child becomes a version built
                            // from its own children.
                            ApplicationVersion appVersion = new ApplicationVersion();
                            appVersion.deserialize(n.list);
                            mAppVersions.add(appVersion);
                        }
                    }
                }
            }
        }
    }
}
