/*
 * Holds a language entry (id, code, name) that is written to and read from the tree format by
 * property name, and that copies its id when cloned.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Idioma de un layout o de una configuracion de recursos
 */
public class Language extends Serializable implements Cloneable {

	Identifier mId;
	String mCode;
	String mName;

	public Language() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Language" : "");
		super.serialize(ser, named);

		// The id follows the empty-property pattern: its Value is written with named false into
		// "Id" and read back from that node's list.
		ser.addProperty("Id", null);
		if (mId != null) {
			mId.serialize(ser, false);
		}

		ser.addProperty("Code", mCode);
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
				// A fresh Identifier is built for each "Id" node, so a repeated Id replaces the
				// earlier one.
				if (node.name.equals("Id")) {
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Code")) {
					mCode = node.value;
				} else if (node.name.equals("Name")) {
					mName = node.value;
				}
			}
		}
	}

	@Override
	public Language clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly; code and name are immutable Strings, so sharing
		// them is harmless.
		Language clonObj = (Language) super.clone();
		// The id is cloned so that a change to the copy's id object does not reach the original; a
		// null id stays null in the copy.
		if (mId != null) {
			clonObj.mId = mId.clone();
		}
		return clonObj;
	}
}
