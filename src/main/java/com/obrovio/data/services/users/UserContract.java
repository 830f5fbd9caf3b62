/*
 * A customer's user, with the same three properties as User (Login, CompoundUser and Client) plus
 * a full constructor and getters. serialize writes them under the name UserContract when named,
 * and deserialize reads them back by property name.
 */
package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Usuario del cliente, tal como lo lista el servicio y lo guarda la base de datos interna. El
 * usuario compuesto identifica al usuario como origen o destino de los mensajes.
 */
public class UserContract extends Serializable {

	String mLogin;
	String mCompoundUser;
	int mClient;

	public UserContract() {

	}

	public UserContract(String pLogin, String pCompoundUser, int pClient) {
		mLogin = pLogin;
		mCompoundUser = pCompoundUser;
		mClient = pClient;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getCompoundUser() {
		return mCompoundUser;
	}

	public int getClient() {
		return mClient;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "UserContract" : "");
		super.serialize(ser, named);

		ser.addProperty("Login", mLogin);
		ser.addProperty("CompoundUser", mCompoundUser);
		// The client number is written as decimal text so that deserialize can parse it back with
		// Integer.parseInt.
		ser.addProperty("Client", String.valueOf(mClient));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// A null list changes nothing. Unmatched names are skipped and a repeated name keeps its
		// last value. A non-numeric Client throws NumberFormatException, leaving any fields read
		// before it already set.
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
					mClient = Integer.parseInt(node.value);
				}
			}
		}
	}
}
