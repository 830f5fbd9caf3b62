package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Applications of the user: every id, the ids updated since the date asked, and the server's
 * UTC date of this answer
 */
public class GetUpdateAppVersionListResponse implements ISerializable {

    long[] mAllAppIds;
    long[] mUpdateAppIds;
    String mUtcSyncDate;

    public GetUpdateAppVersionListResponse() {
    }

    public long[] getAllAppIds() {
        return mAllAppIds;
    }

    public long[] getUpdateAppIds() {
        return mUpdateAppIds;
    }

    public String getUtcSyncDate() {
        return mUtcSyncDate;
    }

    @Override
    public void serialize(Serializer preprocessTrans, boolean isRoot) {
        preprocessTrans.initData(isRoot ? "GetUpdateAppVersionListResponse" : "");
        preprocessTrans.addProperty("allAppIds", null);
        serializeIds(preprocessTrans, mAllAppIds);
        preprocessTrans.addProperty("updateAppIds", null);
        serializeIds(preprocessTrans, mUpdateAppIds);
        preprocessTrans.addProperty("utcSyncDate", mUtcSyncDate);
        preprocessTrans.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null) {
            for (Serializer.SerializedNode currentNode : list) {
                if (currentNode.name.equals("allAppIds")) {
                    mAllAppIds = deserializeIds(currentNode.list);
                } else if (currentNode.name.equals("updateAppIds")) {
                    mUpdateAppIds = deserializeIds(currentNode.list);
                } else if (currentNode.name.equals("utcSyncDate")) {
                    mUtcSyncDate = currentNode.value;
                }
            }
        }
    }

    /**
     * Ids as &lt;long&gt; children of the wrapper just added
     */
    private void serializeIds(Serializer preprocessTrans, long[] ids) {
        if (ids != null) {
            preprocessTrans.initData("");
            for (long id : ids) {
                preprocessTrans.addProperty("long", String.valueOf(id));
            }
            preprocessTrans.endData(false);
        }
    }

    /**
     * An empty or nil array gives no ids
     */
    private long[] deserializeIds(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes == null) {
            return new long[0];
        }
        long[] ids = new long[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            ids[i] = Long.parseLong(nodes.get(i).value);
        }
        return ids;
    }
}
