/*
 * Holds a list of UI resources with a synchronization date and converts them through the
 * Serializer format. serialize writes the Resources property with each resource as a list item,
 * followed by the date; deserialize matches child nodes by name to rebuild both fields.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class PlatformResourcesInspector extends Serializable {
	ArrayList<UIResource> mResources;
	String mSynchronizationDate = "";
	
	public PlatformResourcesInspector() {
	}

	public PlatformResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate) {

		mResources = resources;
		mSynchronizationDate = synchronizationDate;
	}
	
	
	
	public ArrayList<UIResource> getResources() {
		return mResources;
	}

	public void setResources(ArrayList<UIResource> resources) {
		mResources = resources;
	}

	public String getSynchronizationDate() {
		return mSynchronizationDate;
	}

	public void setSynchronizationDate(String synchronizationDate) {
		mSynchronizationDate = synchronizationDate;
	}

	public void serialize(Serializer serializer, boolean list) {
		// "ResourcesInspector" is the tag only in list form; an embedded write uses an empty tag.
		serializer.initData(list ? "ResourcesInspector" : "");

		super.serialize(serializer, list);
		
		// Items follow this null-valued property; a null mResources leaves it empty.
		serializer.addProperty("Resources", null);
		if (mResources != null) {
			for (UIResource resource : mResources) {
				resource.serialize(serializer, true);
			}
		} 
		serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(mSynchronizationDate, false));
			
		serializer.endData(list);
	}

	public void deserialize(ArrayList<Serializer.SerializedNode> childs) {

		if (childs == null)
			return;

		for (Serializer.SerializedNode node : childs) {
			if (node.name.equals("Resources")) {
				// An empty or absent list keeps the current mResources unchanged, rather than
				// clearing it.
				if ((node.list != null) && (node.list.size() > 0)) {
					mResources = new ArrayList<UIResource>();

					for (Serializer.SerializedNode node1 : node.list) {

						UIResource resource = new UIResource();
						resource.deserialize(node1.list);

						mResources.add(resource);
					}
				}									
			} else if (node.name.equals("SynchronizationDate")) {
				// Converted back with getAMPlusDateTime, the counterpart of getNETDateTime used
				// when writing.
				mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
			}
		}
	}
}
