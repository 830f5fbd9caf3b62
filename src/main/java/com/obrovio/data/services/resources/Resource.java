/*
 * Describes a server resource by ID, name, path and mime type, and copies these to and from
 * serializer properties.
 */
package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Recurso del servidor: identificador, nombre, ruta y tipo mime.
 */
public class Resource extends Serializable {

	/**
	 * -1 remains when no ID node is read, and is written out as "-1".
	 */
	long mId = -1;
	String mName;
	String mPath;
	String mMime;

	public Resource() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Resource" : "");
		super.serialize(ser, named);

		ser.addProperty("ID", String.valueOf(mId));
		ser.addProperty("Name", mName);
		ser.addProperty("Path", mPath);
		ser.addProperty("Mime", mMime);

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
					// A non-numeric ID throws NumberFormatException out of deserialize rather than
					// keeping -1.
					mId = Long.parseLong(node.value);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Path")) {
					mPath = node.value;
				} else if (node.name.equals("Mime")) {
					mMime = node.value;
				}
			}
		}
	}
}
