package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Data synchronisation settings: the type (automatic or manual) and the frequency in minutes of
 * the automatic send. Written by Configuration inside its Synchronization node as
 * <Frequency>n</Frequency><Type>Automatic|Manual</Type>.
 */
public class Synchronization implements ISerializable, Cloneable {

    public enum SyncronizationType {Automatic, Manual}

    long mFrequency;
    SyncronizationType mType;

    public Synchronization() {
    }

    public long getFrequency() {
        return mFrequency;
    }

    public void setFrequency(long frequency) {
        mFrequency = frequency;
    }

    public SyncronizationType getType() {
        return mType;
    }

    public void setType(SyncronizationType type) {
        mType = type;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "Synchronization" : "");
        serializer.addProperty("Frequency", String.valueOf(mFrequency));
        // A null type writes no node, and reading then leaves the type null.
        if (mType != null) {
            serializer.addProperty("Type", mType.name());
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (node.name.equals("Frequency")) {
                    mFrequency = Long.parseLong(node.value);
                } else if (node.name.equals("Type")) {
                    mType = SyncronizationType.valueOf(node.value);
                }
            }
        }
    }

    @Override
    public Synchronization clone() {
        try {
            return (Synchronization) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this;
        }
    }
}
