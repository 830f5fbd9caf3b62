/*
 * Holds a single filter condition as three string properties and copies them to and from
 * serializer nodes one for one.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Condicion de un filtro: campo, operador ("Igual", "Distinto", "LIKE", "Mayor", "Mayor_Igual",
 * "Menor", "Menor_Igual") y valor (un literal o una variable de sistema).
 */
public class Filter extends Serializable {

	String mField;
	String mOperator;
	String mValue;

	public Filter() {

	}

	public String getField() {
		return mField;
	}

	public String getOperator() {
		return mOperator;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Filter" : "");
		super.serialize(ser, named);

		// Null fields are passed to addProperty as they are; no defaults are substituted.
		ser.addProperty("Field", mField);
		ser.addProperty("Operator", mOperator);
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
				// Unknown node names are skipped, and a field whose node is absent stays null.
				if (node.name.equals("Field")) {
					mField = node.value;
				} else if (node.name.equals("Operator")) {
					mOperator = node.value;
				} else if (node.name.equals("Value")) {
					mValue = node.value;
				}
			}
		}
	}
}
