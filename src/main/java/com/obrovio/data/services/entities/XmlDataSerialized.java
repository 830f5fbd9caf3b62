/*
 * Wraps one Entity for serialization: the entity is written unnamed under an Entity property and
 * rebuilt from that property's children. clone creates a new wrapper around the entity's own
 * clone.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Datos serializados de una entidad (lo que devuelven EntityVersion.getXmlDataSerialized() y
 * EntityData.getXmlDataSerialized()): contiene la entidad con sus registros.
 */
public class XmlDataSerialized extends Serializable implements Cloneable {

	/**
	 * Null until set or read; serialize still writes the empty Entity property.
	 */
	Entity mEntity;

	public XmlDataSerialized() {

	}

	public Entity getEntity() {
		return mEntity;
	}

	public void setEntity(Entity pEntity) {
		mEntity = pEntity;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "XmlDataSerialized" : "");
		super.serialize(ser, named);

		ser.addProperty("Entity", null);
		if (mEntity != null) {
			mEntity.serialize(ser, false);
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
				if (node.name.equals("Entity")) {
					mEntity = new Entity();
					mEntity.deserialize(node.list);
				}
			}
		}
	}

	@Override
	public XmlDataSerialized clone() {
		// Does not call Object.clone. The copy starts empty and receives only the result of
		// Entity.clone, so a null entity stays null in the copy.
		XmlDataSerialized clonObj = new XmlDataSerialized();
		if (mEntity != null) {
			clonObj.mEntity = mEntity.clone();
		}
		return clonObj;
	}
}
