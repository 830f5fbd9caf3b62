/*
 * Describes a language resource already on the device by ID, name and language ID, written as
 * three text properties and read back by node name.
 */
package com.obrovio.data.services.resources;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Recurso de idioma que el dispositivo ya tiene: como UIResource, con el idioma al que pertenece.
 */
public class UILanguageResource extends Serializable {

	long mId = -1;
	String mName;
	/**
	 * Like mId, this stays -1 when its node is absent.
	 */
	long mLanguageId = -1;

	public UILanguageResource() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "UILanguageResource" : "");
		super.serialize(ser, named);

		ser.addProperty("ID", String.valueOf(mId));
		ser.addProperty("Name", mName);
		ser.addProperty("LanguageID", String.valueOf(mLanguageId));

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
					// Both IDs go through Long.parseLong, which throws NumberFormatException on a
					// missing or non-numeric value; nodes after a failing one are not read.
					mId = Long.parseLong(node.value);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("LanguageID")) {
					mLanguageId = Long.parseLong(node.value);
				}
			}
		}
	}
}
