/*
 * Holds a named value for a system variable, carries it as Name and Value properties, reads them
 * back by node name and prints them as name=value.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * Value of a system variable used by the entity filters, e.g. "$_AppId" = "12".
 */
public class FilterVariable extends Serializable {

    /**
     * Both stay null when the object is built with the empty constructor and no node supplies
     * them.
     */
    String mName;
    String mValue;

    public FilterVariable() {
    }

    public FilterVariable(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        String nodeName = (addNode) ? "FilterVariable" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        serializer.addProperty("Name", mName);
        serializer.addProperty("Value", mValue);
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        // Nodes other than Name and Value are skipped, and a repeated name keeps the last value.
        for (SerializedNode node : list) {
            if (node.name.equals("Name")) {
                mName = node.value;
                continue;
            }
            if (node.name.equals("Value")) {
                mValue = node.value;
                continue;
            }
        }
    }

    @Override
    public String toString() {
        // Null parts print as "null", e.g. "null=12".
        return mName + "=" + mValue;
    }
}
