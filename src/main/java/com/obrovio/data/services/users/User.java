/*
 * A user as returned by the user service, converted to and from the serializer's property model as
 * Login, CompoundUser and Client. It has no getters or setters, so its fields are set by
 * deserialize or by code in its own package.
 */
package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Usuario devuelto por el servicio de usuarios.
 */
public class User extends Serializable {

	String mLogin;
	String mCompoundUser;
	int mClient;

	public User() {

	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "User" : "");
		super.serialize(ser, named);

		ser.addProperty("Login", mLogin);
		ser.addProperty("CompoundUser", mCompoundUser);
		ser.addProperty("Client", String.valueOf(mClient));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Login")) {
					mLogin = node.value;
				} else if (node.name.equals("CompoundUser")) {
					mCompoundUser = node.value;
				} else if (node.name.equals("Client")) {
					// Client travels as decimal text, so a non-numeric value throws
					// NumberFormatException here.
					mClient = Integer.parseInt(node.value);
				}
			}
		}
	}
}
