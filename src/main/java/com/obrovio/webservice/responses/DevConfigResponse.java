/*
 * Holds a DevConfig that deserialize rebuilds from the child nodes of the entry named "value"; the
 * config can also be supplied through the constructor or setConfig.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DevConfigResponse implements ISerializable {

    DevConfig mConfig;

    public DevConfigResponse(){
    }

    public DevConfigResponse(DevConfig config){
        this.mConfig = config;
    }

    public DevConfig getConfig() {
        return mConfig;
    }

    public void setConfig(DevConfig config) {
        this.mConfig = config;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null && !list.isEmpty())
        {
            for (Serializer.SerializedNode node : list) {
                // Entries and their names are null-checked here, so null nodes are skipped instead
                // of throwing, and a later "value" node replaces the config built from an earlier
                // one.
                if (node != null && node.name != null && node.name.equals("value")) {
                    mConfig = new DevConfig();
                    mConfig.deserialize(node.list);
                }
            }
        }
    }
}
