package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.sqliteprovider.connectors.InternalConnector.LastSynchroType;

/**
 * Dates of the last data the server sent, kept in the database. The getters return null when
 * nothing is stored. Resource dates go by application and layout: the client's resources have
 * neither, and the platform (AMPlus) and language resources have their own names.
 */
public class LastSynchroDateManager {

	private static final String PLATFORM_RESOURCES = "AMPlus";
	private static final String LANGUAGE_RESOURCES = "Language";

	public static void deleteLastSynchroDateForApplications() {
		Global.getDatabaseManager().deleteLastSynchroDate(LastSynchroType.APPLICATION, null, null);
	}

	public static String getLastSynchroDateForApplications() {
		return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.APPLICATION, null, null);
	}

	/**
	 * (appId, null) are an application's resources, (appId, layoutId) its layout's, (null, null)
	 * the client's.
	 */
	public static String getLastSynchroDateForResources(String appId, String layoutId) {
		return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, appId, layoutId);
	}

	public static void saveLastSynchroDateForResources(String appId, String layoutId, String date) {
		Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, appId, layoutId, date);
	}

	public static String getLastSynchroDateForEntity(String appId, String entityName) {
		return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.ENTITY, appId, entityName);
	}

	public static void saveLastSynchroDateForEntity(String appId, String entityName, String date) {
		Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.ENTITY, appId, entityName, date);
	}

	public static String getLastSynchroDateForAMPlusResources() {
		return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, null, PLATFORM_RESOURCES);
	}

	public static void saveLastSynchroDateForAMPlusResources(String date) {
		Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, null, PLATFORM_RESOURCES, date);
	}

	public static String getLastSynchroDateForLanguageResources() {
		return Global.getDatabaseManager().getLastSynchroDate(LastSynchroType.RESOURCE, null, LANGUAGE_RESOURCES);
	}

	public static void saveLastSynchroDateForLanguageResources(String date) {
		Global.getDatabaseManager().saveLastSynchroDate(LastSynchroType.RESOURCE, null, LANGUAGE_RESOURCES, date);
	}
}
