/*
 * Carries a layout's name and its definition text as two plain string properties, read back by
 * matching node names, with any other node ignored.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Definicion de un layout: nombre y contenido tal como lo envia el servidor
 */
public class LayoutDefinition extends Serializable {

	String mName;
	String mDefinition;

	public LayoutDefinition() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "LayoutDefinition" : "");
		super.serialize(ser, named);

		// Both values are written as plain text properties; no parsing or checking of the
		// definition content happens in this class.
		ser.addProperty("Name", mName);
		ser.addProperty("Definition", mDefinition);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// A missing node leaves its field null; a repeated node keeps the last value read.
				if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Definition")) {
					mDefinition = node.value;
				}
			}
		}
	}
}
