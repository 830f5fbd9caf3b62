package com.obrovio.core.data;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * List of asset files to copy to the data directory, read from XML:
 * <AssetFilesCollection><File>path/in/assets</File>...</AssetFilesCollection>
 */
public class AssetFilesCollection implements ISerializable {

    /**
     * Stays null until a File node is read or files are added.
     */
    ArrayList<String> mFiles;

    public AssetFilesCollection() {
    }

    public ArrayList<String> getFiles() {
        return mFiles;
    }

    /**
     * Appends the files of the other collection, if it has any.
     */
    public void addFiles(AssetFilesCollection other) {
        if (other != null && other.getFiles() != null) {
            if (mFiles == null) {
                mFiles = new ArrayList<>();
            }
            mFiles.addAll(other.getFiles());
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "AssetFilesCollection" : "");
        if (mFiles != null) {
            for (String file : mFiles) {
                serializer.addProperty("File", file);
            }
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (node.name.equals("File")) {
                    if (mFiles == null) {
                        mFiles = new ArrayList<>();
                    }
                    mFiles.add(node.value);
                }
            }
        }
    }
}
