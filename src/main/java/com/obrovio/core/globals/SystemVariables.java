package com.obrovio.core.globals;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.applications.ApplicationVersion;

/**
 * Variables de sistema que los filtros por defecto de las entidades usan como valor (p. ej.
 * "$_AppId"). Al pedir el paquete de una aplicación se envía su valor actual al servidor.
 */
public class SystemVariables {

	private static final String APP_ID = "$_AppId";
	private static final String USER = "$_User";
	private static final String CLIENT = "$_Client";
	private static final String DEVICE_ID = "$_DeviceId";
	private static final String LANGUAGE_ID = "$_LanguageId";

	private static final String[] VARIABLES = {APP_ID, USER, CLIENT, DEVICE_ID, LANGUAGE_ID};

	public static boolean isSystemVariable(String value) {
		for (String variable : VARIABLES) {
			if (variable.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Valor de "$_AppId" para la aplicación que se descarga.
	 */
	public static String getAppId(ApplicationVersion app) {
		return app.getIdApplication().getString();
	}

	/**
	 * Valor actual de la variable: usuario y cliente de las credenciales, id del dispositivo o id
	 * del idioma; "" si no lo tiene.
	 */
	public static String getVariable(String name) {
		String value = null;
		if (USER.equals(name)) {
			value = Global._Credentials != null ? Global._Credentials.getLogin() : null;
		} else if (CLIENT.equals(name)) {
			value = Global._Credentials != null ? Global._Credentials.getClient() : null;
		} else if (DEVICE_ID.equals(name)) {
			value = Global._DeviceId;
		} else if (LANGUAGE_ID.equals(name)) {
			value = String.valueOf(LanguageManager.getId());
		}
		return value != null ? value : "";
	}
}
