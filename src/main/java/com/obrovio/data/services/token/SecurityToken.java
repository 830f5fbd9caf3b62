package com.obrovio.data.services.token;

/**
 * Token de sesión devuelto por el login; "" es el token vacío (sin sesión).
 */
public class SecurityToken {

	String mToken;

	public SecurityToken(String pToken) {
		mToken = pToken;
	}

	public String getToken() {
		return mToken;
	}
}
