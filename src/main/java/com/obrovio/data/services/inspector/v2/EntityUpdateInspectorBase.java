/*
 * Carries an entity's id, version id, synchronization date and an RFV string, and converts them to
 * and from Serializer properties. It has the same shape as EntityUpdateInspector, except that it
 * holds RFV where that class holds a filter. All four properties are always written, and
 * deserialize picks them out of the node list by name. toString gives a compact one-line form.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Locale;

public class EntityUpdateInspectorBase extends Serializable {

    /**
     * -1 marks an id that is unset or could not be parsed.
     */
    long mId = -1;
    long mVersionId = -1;
    String mSynchronizationDate;
    /**
     * RFV is a plain string with no default. It is written as it is and read back unchanged.
     */
    String mRFV;

     public EntityUpdateInspectorBase() {
    }

     public EntityUpdateInspectorBase(long id, long versionId, String synchronizationDate) {
        mId = id;
        mSynchronizationDate = synchronizationDate;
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

    public String getRFV() {
        return mRFV;
    }

    public void setRFV(String RFV) {
         mRFV = RFV;
    }

    public String getSynchronizationDate() {
        return mSynchronizationDate;
    }

    public void setSynchronizationDate(String synchronizationDate) {
        mSynchronizationDate = synchronizationDate;
    }

    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        String nodeName = (addNode) ? "EntityUpdateInspectorBase" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        serializer.addProperty("EntityID", String.valueOf(mId));
        serializer.addProperty("EntityVersionID", String.valueOf(mVersionId));
        // RFV is written even when it is null.
        serializer.addProperty("RFV", mRFV);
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
                    // Text that is not numeric, or a null value, resets the id to -1; the version
                    // id below works the same way.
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
            if (node.name.equals("RFV")) {
                // Both string fields take the node value directly, with no conversion.
                mRFV = node.value;
                continue;
            }
            if (node.name.equals("SynchronizationDate")) {
                mSynchronizationDate = node.value;
                continue;
            }

        }

    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the %d digits in ASCII whatever the default locale is. A null RFV
        // prints as empty braces, so id 7, version 3, date "d" and RFV null give "7-3(d){}". A
        // null date prints as "null".
        return String.format(Locale.ENGLISH,"%d-%d(%s){%s}",mId,mVersionId, mSynchronizationDate, (mRFV == null) ? "" : mRFV);
    }
}
