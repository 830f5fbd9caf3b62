/*
 * Holds one column's name and value, read from and written to the tree by property name. Every way
 * of setting the value turns null into "".
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Columna (nombre y valor) de un registro. El valor nunca es null: un valor vacio es "".
 */
public class EntityColumn extends Serializable implements Cloneable {

	String mName;
	/**
	 * Defaults to "" so that a column made with the no-arg constructor already keeps the non-null
	 * rule.
	 */
	String mValue = "";

	public EntityColumn() {

	}

	public EntityColumn(String pName, String pValue) {
		this.mName = pName;
		// Passing null as the value stores ""; the name is kept as given, and null is allowed.
		this.mValue = (pValue != null) ? pValue : "";
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String pValue) {
		this.mValue = (pValue != null) ? pValue : "";
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "EntityColumn" : "");
		super.serialize(ser, named);

		ser.addProperty("Name", mName);
		ser.addProperty("Value", mValue);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// With no "Name" node the name stays null; name lookups in EntityRow skip columns
				// with a null name.
				if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Value")) {
					// Un elemento vacio se lee sin valor
					mValue = (node.value != null) ? node.value : "";
				}
			}
		}
	}

	@Override
	public EntityColumn clone() {
		// Copies through the constructor; both Strings are immutable, so sharing them gives an
		// independent copy.
		return new EntityColumn(mName, mValue);
	}
}
