package com.obrovio.core.managers;

import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Entities of the downloaded applications and the rows of their tables: pending counts, package
 * data, and the control columns ("$" names) of a row being sent.
 */
public class EntityManager {

	/**
	 * Rows still to be sent, in every entity table.
	 */
	public static int getDataPendingCount() {
		return Global.getDatabaseManager().getDataPendingCount();
	}

	public static int getDataPendingCount(String entityName) {
		return Global.getDatabaseManager().getDataPendingCount(entityName);
	}

	/**
	 * The entities whose data is sent: Global._Entities, read from the client's folder the first
	 * time. Null without login credentials.
	 */
	public static ArrayList<EntityVersion> getEntities() {
		if (Global._Entities == null) {
			Global.loadEntitiesFromDisk();
		}
		return Global._Entities;
	}

	/**
	 * The entity of the schema (principal, its children or a master) with that id, or null. It
	 * joins the entities whose data is sent.
	 */
	public static EntityVersion getEntity(long entityId, SchemaVersion schema) {
		ArrayList<EntityVersion> entities = new ArrayList<EntityVersion>();
		EntityWork principal = schema.getDefinitionSchema().getPrincipal();
		entities.add(principal.getEntity());
		for (EntityWork child : principal.getChildrens()) {
			entities.add(child.getEntity());
		}
		entities.addAll(schema.getDefinitionSchema().getMasters());

		for (EntityVersion entity : entities) {
			if (entity.getIdentity() != null && entity.getIdentity().getLong() == entityId) {
				if (getEntities() != null) {
					Global.setEntity(entity);
				}
				return entity;
			}
		}
		return null;
	}

	/**
	 * Stores a page of package rows as rows already sent; a row whose $PK is stored replaces it.
	 * The values come in the order of the entity's fields. A BINARY value names a file inside the
	 * package folder (dir); the file is copied to the application's "blobs" folder and the row
	 * keeps the copy's path. Returns the number of rows stored.
	 */
	public static int savePkgEntityData(File dir, long appId, EntityVersion entity, PkgEntityResponse response) throws FileNotFoundException {
		String[][] data = response.getData().getData();
		EntityVersion page = entity.clone();
		Entity rows = EntitiesConnector.getData(page);
		rows.clearRows();
		ArrayList<FieldVersion> fields = entity.getColumns();

		for (String[] values : data) {
			EntityRow row = new EntityRow(entity.getName(), -1);
			for (int i = 0; i < fields.size(); i++) {
				String value = (i < values.length && values[i] != null) ? values[i] : "";
				if (value.length() > 0 && "BINARY".equals(fields.get(i).getFieldType())) {
					value = copyBlob(dir, appId, value);
				}
				row.addColumn(fields.get(i).getName(), value);
			}
			row.addColumn(EntitiesConnector.PK, getPKValue(entity, row));
			rows.addRow(row);
		}

		Global.getDatabaseManager().insertEntity(page, EntitiesConnector.ActionOperation.INSERT, false);
		return data.length;
	}

	private static String copyBlob(File dir, long appId, String relativePath) throws FileNotFoundException {
		File source = new File(dir, relativePath.replace('\\', '/'));
		File target = new File(Path.getApplicationDir(String.valueOf(appId)) + "blobs/", source.getName());
		FilesUtil.createDirectory(target.getParent(), false, true);
		if (!FilesUtil.copyFile(source, target)) {
			throw new FileNotFoundException(source.getPath());
		}
		return target.getAbsolutePath();
	}

	/**
	 * True when the row is marked for deletion ($delete "1" or "true"); false for null.
	 */
	public static boolean checkIfRowDelete(EntityRow row) {
		if (row == null) {
			return false;
		}
		String value = row.getColumnValue(EntitiesConnector.DELETE);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static void removeDeleteField(EntityRow row) {
		removeColumn(row, EntitiesConnector.DELETE);
	}

	public static void removePKField(EntityRow row) {
		removeColumn(row, EntitiesConnector.PK);
	}

	public static void removeOperationId(EntityRow row) {
		removeColumn(row, EntitiesConnector.OPERATION_ID);
	}

	/**
	 * Removes the control columns of a local change ("$" names but $PK), so a row written back
	 * after a send carries only data and its key.
	 */
	public static void clearUpdateFields(EntityRow row) {
		Iterator<EntityColumn> it = row.getColumns().iterator();
		while (it.hasNext()) {
			String name = it.next().getName();
			if (name.startsWith("$") && !name.equals(EntitiesConnector.PK)) {
				it.remove();
			}
		}
	}

	/**
	 * The row's values of the entity's PK fields, in field order, joined with "|" (a missing
	 * value counts as "").
	 */
	public static String getPKValue(EntityVersion entity, EntityRow row) {
		StringBuilder pk = new StringBuilder();
		boolean first = true;
		for (FieldVersion field : entity.getColumns()) {
			if (field.isPK()) {
				String value = row.getColumnValue(field.getName());
				pk.append(first ? "" : "|").append(value != null ? value : "");
				first = false;
			}
		}
		return pk.toString();
	}

	/**
	 * Name of a blob file on the server: "<entity>_<field>_<row key>_<file name>".
	 */
	public static String getBlobFileName(String entityIdentity, String fieldId, String fileName, String pkValue) {
		return entityIdentity + "_" + fieldId + "_" + pkValue + "_" + fileName;
	}

	/**
	 * Adds the columns to every entity table that lacks them.
	 */
	public static void addNewEntityColumns(ColumnDefinition[] columns) {
		Global.getDatabaseManager().addColumnsToEntities(columns);
	}

	private static void removeColumn(EntityRow row, String name) {
		Iterator<EntityColumn> it = row.getColumns().iterator();
		while (it.hasNext()) {
			if (name.equals(it.next().getName())) {
				it.remove();
			}
		}
	}
}
