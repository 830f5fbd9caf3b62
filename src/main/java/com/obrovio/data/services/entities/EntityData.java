/*
 * Wraps the serialized data block of an entity, written under an empty "XmlDataSerialized"
 * property and rebuilt from that node's list on read.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Datos de una entidad devueltos por el servidor (GetDataEntity, SetDataEntity...)
 */
public class EntityData extends Serializable {

	XmlDataSerialized mXmlDataSerialized;

	public EntityData() {

	}

	public XmlDataSerialized getXmlDataSerialized() {
		return mXmlDataSerialized;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "EntityData" : "");
		super.serialize(ser, named);

		// The property is written even when there is no data, so a reader always sees the node.
		ser.addProperty("XmlDataSerialized", null);
		if (mXmlDataSerialized != null) {
			mXmlDataSerialized.serialize(ser, false);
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
				// The field stays null unless an "XmlDataSerialized" node is present; a repeated
				// node replaces the earlier one.
				if (node.name.equals("XmlDataSerialized")) {
					mXmlDataSerialized = new XmlDataSerialized();
					mXmlDataSerialized.deserialize(node.list);
				}
			}
		}
	}
}
