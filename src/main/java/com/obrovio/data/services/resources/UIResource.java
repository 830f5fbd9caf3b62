/*
 * Describes an interface resource already on the device by ID and name, serialized as two
 * properties and read back by node name.
 */
package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Recurso de interfaz que el dispositivo ya tiene, enviado en los inspectores de recursos.
 */
public class UIResource extends Serializable {

	/**
	 * -1 is kept when the ID node is absent, and is written as "-1".
	 */
	long mId = -1;
	String mName;

	public UIResource() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "UIResource" : "");
		super.serialize(ser, named);

		ser.addProperty("ID", String.valueOf(mId));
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
				if (node.name.equals("ID")) {
					// Long.parseLong throws on a non-numeric value, which stops the read.
					mId = Long.parseLong(node.value);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				}
			}
		}
	}
}
