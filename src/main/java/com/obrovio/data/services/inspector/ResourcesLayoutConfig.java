/*
 * Holds the criteria for a resources layout (an AMPlusVersion, a Language, a Platform and minimum
 * height and width) and converts them to and from the project's Serializer format. serialize
 * writes each nested object's properties right after an empty-valued property of the same name.
 * deserialize walks a list of named nodes and rebuilds each nested object from that node's child
 * list. It parses the two integers and ignores names it does not recognise.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class ResourcesLayoutConfig extends Serializable {

    AMPlusVersion mAmpVersion;
    Language mLang;
    Platform mPlatform;
    /**
     * Zero is both the default for the two minimums and the value deserialize falls back to when
     * their text cannot be parsed.
     */
    int mMinHeight = 0;
    int mMinWidth = 0;

    public ResourcesLayoutConfig() {
        super();
    }

    public ResourcesLayoutConfig(AMPlusVersion ampVersion, Language lang, Platform platform, int minHeight, int minWidth) {
        super();
        mAmpVersion = ampVersion;
        mLang = lang;
        mPlatform = platform;
        mMinHeight = minHeight;
        mMinWidth = minWidth;
    }

    public AMPlusVersion getAmpVersion() {
        return mAmpVersion;
    }

    public void setAmpVersion(AMPlusVersion ampVersion) {
        mAmpVersion = ampVersion;
    }

    public Language getLang() {
        return mLang;
    }

    public void setLang(Language lang) {
        mLang = lang;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public void setPlatform(Platform platform) {
        mPlatform = platform;
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }

    public int getMinWidth() {
        return mMinWidth;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        // When addNode is false an empty node name is passed, so the properties join whatever node
        // the caller has open.
        String nodeName = (addNode) ? "Config" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        // The property is written with a null value and the version's properties follow it,
        // serialized with addNode false; deserialize later reads them back from that node's child
        // list. A null version leaves only the empty property.
        serializer.addProperty("AmpVersion", null);
        if (mAmpVersion != null) {
            mAmpVersion.serialize(serializer, false);
        }
        serializer.addProperty("Lang", null);
        if (mLang != null) {
            mLang.serialize(serializer, false);
        }
        // Both minimums are written as decimal text, so a height of 480 becomes "480".
        serializer.addProperty("MinHeight", String.valueOf(mMinHeight));
        serializer.addProperty("MinWidth", String.valueOf(mMinWidth));
        serializer.addProperty("Platform", null);
        if (mPlatform != null) {
            mPlatform.serialize(serializer, false);
        }
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        // A null list leaves every field unchanged.
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            // Each match builds a fresh object, so if a name appears twice the last node wins.
            if (node.name.equals("AmpVersion")) {
                 mAmpVersion = new AMPlusVersion();
                 mAmpVersion.deserialize(node.list);
                 continue;
            }
            if (node.name.equals("Lang")) {
                mLang = new Language();
                mLang.deserialize(node.list);
                continue;
            }
            if (node.name.equals("Platform")) {
                mPlatform = new Platform();
                mPlatform.deserialize(node.list);
                continue;
            }
            if (node.name.equals("MinHeight")) {
                try {
                    // Any exception from parsing resets the field to 0, so "720" gives 720 while
                    // "7.5", "abc" or a null value give 0.
                    mMinHeight = Integer.parseInt(node.value);
                }catch(Exception e) {
                    mMinHeight = 0;
                }
                continue;
            }
            if (node.name.equals("MinWidth")) {
                try {
                    mMinWidth = Integer.parseInt(node.value);
                }catch(Exception e) {
                    mMinWidth = 0;
                }
                continue;
            }

        }

    }
}
