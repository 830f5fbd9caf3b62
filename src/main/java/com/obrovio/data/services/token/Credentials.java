/*
 * Login, password and client name, written to and read from the serializer's property model as
 * three string properties, and copyable through clone. Every field is a String, so deserialize
 * does no parsing and cannot fail on a value's format.
 */
package com.obrovio.data.services.token;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Credenciales de acceso: usuario, contraseña y cliente. También se guarda como JSON (Gson) en el
 * estado de la aplicación.
 */
public class Credentials extends Serializable implements Cloneable {

	String mLogin;
	String mPassword;
	String mClient;

	public Credentials() {

	}

	public Credentials(String pLogin, String pPassword, String pClient) {
		mLogin = pLogin;
		mPassword = pPassword;
		mClient = pClient;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * This is the only setter, and it reassigns the field. Changing the password on a clone
	 * therefore leaves the original's password untouched.
	 */
	public void setPassword(String pPassword) {
		mPassword = pPassword;
	}

	public String getClient() {
		return mClient;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		// The element name is Credentials only when named is true, and the superclass's properties
		// are written before the login.
		ser.initData(named ? "Credentials" : "");
		super.serialize(ser, named);

		ser.addProperty("Login", mLogin);
		ser.addProperty("Password", mPassword);
		ser.addProperty("Client", mClient);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// A null list keeps the current values. Names other than Login, Password and Client are
		// skipped, and a repeated name keeps its last value.
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Login")) {
					mLogin = node.value;
				} else if (node.name.equals("Password")) {
					mPassword = node.value;
				} else if (node.name.equals("Client")) {
					mClient = node.value;
				}
			}
		}
	}

	@Override
	public Credentials clone() {
		try {
			// Only Strings, so the shallow copy is enough.
			return (Credentials) super.clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return this;
		}
	}
}
