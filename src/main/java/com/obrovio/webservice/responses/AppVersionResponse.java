/*
 * Wraps one ApplicationVersion for the project's Serializer, writing it under an "appVersion"
 * property and rebuilding it from the node of that name on read. serialize and deserialize must
 * keep using that same name, or a written response cannot be read back.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AppVersionResponse implements ISerializable
{
    ApplicationVersion mAppVersion;

    public AppVersionResponse() {
    }

    public AppVersionResponse(ApplicationVersion appVersion){
        this.mAppVersion = appVersion;
    }

    public ApplicationVersion getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(ApplicationVersion appVersion) {
        this.mAppVersion = appVersion;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "AppVersionResponse" : "");
        // The "appVersion" property is added whether or not mAppVersion is set; a null version
        // only skips the nested serialize call.
        serializer.addProperty("appVersion", null);
        if(mAppVersion != null)
            mAppVersion.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                // Each matching node replaces mAppVersion with a fresh instance, so with duplicate
                // entries the last one wins; a null list leaves the field unchanged.
                if (currentNode.name.equals("appVersion")) {
                    mAppVersion = new ApplicationVersion();
                    mAppVersion.deserialize(currentNode.list);
                }
            }
        }
    }
}
