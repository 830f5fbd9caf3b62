package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * Entrada de paths.xml: el recurso ResourceName se guarda como Directory + RealName en las
 * plataformas listadas.
 * <ResourceFile><ResourceName/><RealName/><Directory/><Platforms><Platform>Android</Platform>...</Platforms></ResourceFile>
 */
public class ResourceFile {

	String mResourceName;
	String mRealName;
	/**
	 * Prefix of the real name, so it ends in "/" when not empty.
	 */
	String mDirectory = "";
	ArrayList<String> mPlatforms = new ArrayList<String>();

	public ResourceFile() {

	}

	public String getResourceName() {
		return mResourceName;
	}

	public String getRealName() {
		return mRealName;
	}

	public String getDirectory() {
		return mDirectory;
	}

	public ArrayList<String> getPlatforms() {
		return mPlatforms;
	}

	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			for (SerializedNode node : list) {
				if (node.name.equals("ResourceName")) {
					mResourceName = node.value;
				} else if (node.name.equals("RealName")) {
					mRealName = node.value;
				} else if (node.name.equals("Directory")) {
					mDirectory = node.value;
				} else if (node.name.equals("Platforms")) {
					if (node.list != null) {
						for (SerializedNode platform : node.list) {
							mPlatforms.add(platform.value);
						}
					}
				}
			}
		}
	}
}
