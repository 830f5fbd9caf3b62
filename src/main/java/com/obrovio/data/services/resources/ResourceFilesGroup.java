package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * Contenido del fichero paths.xml de un paquete de recursos de plataforma:
 * <ResourceFilesGroup><ResourceFiles><ResourceFile>...</ResourceFile>...</ResourceFiles></ResourceFilesGroup>
 */
public class ResourceFilesGroup {

	ArrayList<ResourceFile> mResourceFiles;

	public ResourceFilesGroup() {

	}

	/**
	 * Null while no ResourceFiles node with entries has been read.
	 */
	public ArrayList<ResourceFile> getResourceFiles() {
		return mResourceFiles;
	}

	/**
	 * Reads the children of the root element.
	 */
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			for (SerializedNode node : list) {
				if (node.name.equals("ResourceFiles") && node.list != null && node.list.size() > 0) {
					mResourceFiles = new ArrayList<ResourceFile>();
					for (SerializedNode item : node.list) {
						ResourceFile resourceFile = new ResourceFile();
						resourceFile.deserialize(item.list);
						mResourceFiles.add(resourceFile);
					}
				}
			}
		}
	}
}
