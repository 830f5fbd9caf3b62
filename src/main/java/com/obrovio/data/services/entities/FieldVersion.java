/*
 * Describes one field of an entity version: its identifier, name, type, required and key flags,
 * and channel. These are written as text properties and read back from named nodes. Booleans and
 * the channel travel as their String.valueOf text, so deserialize parses them back, and the
 * identifier is nested unnamed under IdField.
 */
package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Campo (columna) de una version de entidad. FieldType: "STRING", "STRING_INDEX", "CHAR",
 * "BINARY", ... Channel: canal minimo de red con el que se envia el campo.
 */
public class FieldVersion extends Serializable {

	Identifier mIdField;
	String mName;
	String mFieldType;
	/**
	 * These defaults apply to any property missing from the node list.
	 */
	boolean mRequired = false;
	boolean mPK = false;
	int mChannel = 0;

	public FieldVersion() {

	}

	public Identifier getIdField() {
		return mIdField;
	}

	public String getName() {
		return mName;
	}

	public String getFieldType() {
		return mFieldType;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public boolean isPK() {
		return mPK;
	}

	public int getChannel() {
		return mChannel;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "FieldVersion" : "");
		super.serialize(ser, named);

		ser.addProperty("IdField", null);
		if (mIdField != null) {
			mIdField.serialize(ser, false);
		}

		ser.addProperty("Name", mName);
		ser.addProperty("FieldType", mFieldType);
		// Booleans are written as "true" or "false", the form Boolean.parseBoolean reads back.
		ser.addProperty("Required", String.valueOf(mRequired));
		ser.addProperty("PK", String.valueOf(mPK));
		ser.addProperty("Channel", String.valueOf(mChannel));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("IdField")) {
					mIdField = new Identifier();
					mIdField.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("FieldType")) {
					mFieldType = node.value;
				} else if (node.name.equals("Required")) {
					// Boolean.parseBoolean gives false for anything other than "true" in any
					// letter case, including a null value, so a bad flag reads as false instead of
					// failing.
					mRequired = Boolean.parseBoolean(node.value);
				} else if (node.name.equals("PK")) {
					mPK = Boolean.parseBoolean(node.value);
				} else if (node.name.equals("Channel")) {
					try {
						// A missing or non-numeric channel, e.g. "abc", falls back to channel 0
						// instead of aborting the rest of the read.
						mChannel = Integer.parseInt(node.value);
					} catch (NumberFormatException e) {
						mChannel = 0;
					}
				}
			}
		}
	}
}
