/*
 * Holds a platform's id and name, written as an id nested under "Id" followed by a "Name" text
 * property, and read back by matching those names.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plataforma (Android, ...) de un layout o de una configuracion de recursos
 */
public class Platform extends Serializable {

	Identifier mId;
	String mName;

	public Platform() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Platform" : "");
		super.serialize(ser, named);

		// Empty property first, then the id's content with named false, so deserialize finds the
		// id in the list of the "Id" node.
		ser.addProperty("Id", null);
		if (mId != null) {
			mId.serialize(ser, false);
		}

		ser.addProperty("Name", mName);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// A new Identifier is made for each "Id" node; when no such node exists, mId stays
				// null.
				if (node.name.equals("Id")) {
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				}
			}
		}
	}
}
