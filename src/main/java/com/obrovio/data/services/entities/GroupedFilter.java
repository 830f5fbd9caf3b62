/*
 * Holds a list of filter groups and nests each one as a named FilterGroup node under a Groups
 * property, recursing into FilterGroup for its conditions; deserialize reverses this.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Filtro de una entidad en el inspector v2: varios grupos de condiciones; basta con que se cumpla
 * uno de ellos.
 */
public class GroupedFilter extends Serializable {

	/**
	 * Null until a Groups node is read; in that case serialize writes an empty Groups property.
	 */
	ArrayList<FilterGroup> mGroups;

	public GroupedFilter() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "GroupedFilter" : "");
		super.serialize(ser, named);

		ser.addProperty("Groups", null);
		if (mGroups != null) {
			for (FilterGroup item : mGroups) {
				item.serialize(ser, true);
			}
		}

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Groups")) {
					// Each child of Groups is read through its own children, whatever the child's
					// name; a later Groups node replaces the earlier list.
					mGroups = new ArrayList<FilterGroup>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							FilterGroup obj = new FilterGroup();
							obj.deserialize(node2.list);
							mGroups.add(obj);
						}
					}
				}
			}
		}
	}
}
