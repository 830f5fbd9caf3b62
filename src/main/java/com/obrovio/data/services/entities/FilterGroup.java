/*
 * Holds the conditions of one filter group and serializes each one as a named Filter node beneath
 * a Filters property; deserialize rebuilds a Filter from every child of that property.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Grupo de condiciones que se deben cumplir todas
 */
public class FilterGroup extends Serializable {

	/**
	 * Null until deserialize reads a Filters node, so getFilters can return null; in that case
	 * serialize writes the Filters property with no children.
	 */
	ArrayList<Filter> mFilters;

	public FilterGroup() {

	}

	public ArrayList<Filter> getFilters() {
		return mFilters;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "FilterGroup" : "");
		super.serialize(ser, named);

		ser.addProperty("Filters", null);
		if (mFilters != null) {
			for (Filter item : mFilters) {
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
				if (node.name.equals("Filters")) {
					// A Filters node with no children still yields an empty list, not null.
					mFilters = new ArrayList<Filter>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							Filter obj = new Filter();
							obj.deserialize(node2.list);
							mFilters.add(obj);
						}
					}
				}
			}
		}
	}
}
