/*
 * Describes one entity by id and version id, together with an optional GroupedFilter and a
 * synchronization date, and moves these to and from Serializer properties. serialize always writes
 * both ids and the date. It writes the filter, as a "Filter" property with the filter's own
 * properties following it, only when one is set. deserialize matches nodes by name and builds a
 * new GroupedFilter from the "Filter" node's child list. Unlike EntityUpdateInspectorBase it
 * carries a filter rather than an RFV string and has no toString.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class EntityUpdateInspector extends Serializable {

        /**
         * Both ids default to -1, which is also the fallback for text that cannot be parsed.
         */
        long mId = -1;
        long mVersionId = -1;
        GroupedFilter mFilter;
        /**
         * The date has no default and stays null until it is set.
         */
        String mSynchronizationDate;
        public EntityUpdateInspector() {
        }

        public EntityUpdateInspector(long id, long versionId, GroupedFilter filter, String synchronizationDate) {
            mId = id;
            mSynchronizationDate = synchronizationDate;
            mFilter = filter;
            mVersionId = versionId;
        }

        public long getId() {
            return mId;
        }

    public void setId(long id) {
        mId = id;
    }

    public long getVersionId() {
        return mVersionId;
    }

    public void setVersionId(long versionId) {
        mVersionId = versionId;
    }

    public GroupedFilter getFilter() {
            return mFilter;
        }

        public void setFilter(GroupedFilter filter) {
            mFilter = filter;
        }

        public String getSynchronizationDate() {
            return mSynchronizationDate;
        }

        public void setSynchronizationDate(String synchronizationDate) {
            mSynchronizationDate = synchronizationDate;
        }

        @Override
        public void serialize(Serializer serializer, boolean addNode) {
            // With addNode false the properties are added to the caller's open node instead of a
            // new "EntityUpdateInspector" node.
            String nodeName = (addNode) ? "EntityUpdateInspector" : "";
            serializer.initData(nodeName);
            super.serialize(serializer, addNode);
            serializer.addProperty("EntityID", String.valueOf(mId));
            serializer.addProperty("EntityVersionID", String.valueOf(mVersionId));
            // The filter is skipped when it is null, so reading the output into a fresh object
            // leaves mFilter null.
            if (mFilter != null) {
                serializer.addProperty("Filter", null);
                mFilter.serialize(serializer, false);
            }
            // The date is written whether or not it is null.
            serializer.addProperty("SynchronizationDate", mSynchronizationDate);
            serializer.endData(addNode);
        }

        @Override
        public void deserialize(ArrayList<SerializedNode> list) {
            if (list == null) {
                return;
            }
            for (SerializedNode node : list) {
                if (node.name.equals("EntityID")) {
                    try {
                        // A malformed value such as "5a" throws NumberFormatException and resets
                        // the field to -1; the version id below works the same way.
                        mId = Long.parseLong(node.value);
                    }catch(NumberFormatException e) {
                        mId = -1;
                    }
                    continue;
                }
                if (node.name.equals("EntityVersionID")) {
                    try {
                        mVersionId = Long.parseLong(node.value);
                    }catch(NumberFormatException e) {
                        mVersionId = -1;
                    }
                    continue;
                }
                if (node.name.equals("Filter")) {
                    // A new filter is built for each "Filter" node, so a duplicate node replaces
                    // the earlier result.
                    mFilter = new GroupedFilter();
                    mFilter.deserialize(node.list);
                    continue;
                }
                if (node.name.equals("SynchronizationDate")) {
                    mSynchronizationDate = node.value;
                    continue;
                }

            }

        }

}
