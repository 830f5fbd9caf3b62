/*
 * Holds one relation's source entity name as a single text property that is read back from the
 * node of the same name.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Relacion del esquema de una aplicacion. La entidad origen filtra los datos de la relacion.
 */
public class RelationSchema extends Serializable {

	/**
	 * Null until deserialize finds a "SourceEntity" node; there is no setter.
	 */
	String mSourceEntity;

	public RelationSchema() {

	}

	public String getSourceEntity() {
		return mSourceEntity;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "RelationSchema" : "");
		super.serialize(ser, named);

		ser.addProperty("SourceEntity", mSourceEntity);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// Only "SourceEntity" is read; any other node is ignored.
				if (node.name.equals("SourceEntity")) {
					mSourceEntity = node.value;
				}
			}
		}
	}
}
