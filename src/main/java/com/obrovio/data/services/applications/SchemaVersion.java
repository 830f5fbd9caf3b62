/*
 * Wraps one schema definition, writing it under an empty "DefinitionSchema" property and building
 * a fresh one from that node's list on read.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Version del esquema de datos de una aplicacion
 */
public class SchemaVersion extends Serializable {

	DefinitionSchema mDefinitionSchema;

	public SchemaVersion() {

	}

	public DefinitionSchema getDefinitionSchema() {
		return mDefinitionSchema;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "SchemaVersion" : "");
		super.serialize(ser, named);

		// The property is written even when there is no definition, which then reads back as a
		// definition with default empty lists.
		ser.addProperty("DefinitionSchema", null);
		if (mDefinitionSchema != null) {
			mDefinitionSchema.serialize(ser, false);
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
				if (node.name.equals("DefinitionSchema")) {
					// The definition stays null only when the node is absent; a present node with
					// no list still yields an object with empty lists.
					mDefinitionSchema = new DefinitionSchema();
					mDefinitionSchema.deserialize(node.list);
				}
			}
		}
	}
}
