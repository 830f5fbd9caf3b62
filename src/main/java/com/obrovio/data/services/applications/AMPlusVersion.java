/*
 * Holds an identifier and a name. It writes them through the shared Serializer, reads them back
 * from parsed nodes, and deep-copies the identifier when cloned. serialize writes an "Id"
 * property, whose content is the nested Identifier written unnamed, and then "Name"; deserialize
 * matches exactly these two names.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

public class AMPlusVersion extends  Serializable  implements Cloneable {

	Identifier mId;
	String mName;

	public AMPlusVersion() {

	}

	public AMPlusVersion(Identifier pId, String pName) {
		this.mId = pId;
		this.mName = pName;
	}

	public Identifier getId() {
		return mId;
	}

	public void setId(Identifier pId) {
		this.mId = pId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "AMPlusVersion" : "");
		super.serialize(ser, named);

		// The Id property carries no value of its own; the identifier's fields follow as its
		// content, and a null id leaves the property empty.
		ser.addProperty("Id",null);
		if(mId != null){
			mId.serialize(ser, false);
		}

		ser.addProperty("Name",mName);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Id")) {
					// A fresh Identifier is made for each Id node, so a repeated node replaces the
					// id rather than merging into it.
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				}
			}
		}
	}

	@Override
	public AMPlusVersion clone() {
		AMPlusVersion clonDef = new AMPlusVersion();
		try {
			// Object.clone copies both fields. The name string can be shared, but the identifier
			// is cloned so that changes to the copy's id never reach this object.
			clonDef = (AMPlusVersion) super.clone();

			if (mId != null) {
				clonDef.setId(mId.clone());
			}

		} catch (CloneNotSupportedException ex) {
			// If this exception is thrown, then it means that the method of
			// clone was not implemented or the Clonable interface is not
			// implemented
			ex.printStackTrace();
			// If cloning fails, this same instance is returned, so a caller may get the original
			// rather than a copy.
			return this;
		}

		// These fields are copied by the method Object.clone()
		return clonDef;
	}
}
