/*
 * Holds one row: its table name, a local row id and an ordered list of named columns. Callers read
 * and write values through name lookups that always take the first column with a matching name.
 * serialize writes the columns as named elements under "Columns", and clone copies every column.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registro de una entidad: tabla, identificador de fila local y columnas
 */
public class EntityRow extends Serializable implements Cloneable {

	String mTableName;
	/**
	 * -1 marks a row with no id; it is also the value used when RowId cannot be parsed.
	 */
	int mRowId = -1;
	ArrayList<EntityColumn> mColumns = new ArrayList<EntityColumn>();

	public EntityRow() {

	}

	public EntityRow(String pTableName, int pRowId) {
		this.mTableName = pTableName;
		this.mRowId = pRowId;
	}

	public String getTableName() {
		return mTableName;
	}

	public int getRowId() {
		return mRowId;
	}

	public ArrayList<EntityColumn> getColumns() {
		return mColumns;
	}

	public int getColumnsSize() {
		return mColumns.size();
	}

	public void addColumn(EntityColumn pColumn) {
		mColumns.add(pColumn);
	}

	/**
	 * No duplicate check is made; if two columns share a name, lookups only ever find the first
	 * one.
	 */
	public void addColumn(String pName, String pValue) {
		mColumns.add(new EntityColumn(pName, pValue));
	}

	/**
	 * Valor de la columna, o null si el registro no la tiene
	 */
	public String getColumnValue(String pName) {
		// Returns null when there is no such column, and "" when the column exists but is empty,
		// so callers can tell the two apart.
		EntityColumn column = getColumn(pName);
		return (column != null) ? column.getValue() : null;
	}

	/**
	 * Asigna el valor de la columna; si no existe se anade
	 */
	public void setColumnValue(String pName, String pValue) {
		// Updates only the first column with a matching name; otherwise a new column is appended
		// at the end.
		EntityColumn column = getColumn(pName);
		if (column != null) {
			column.setValue(pValue);
		} else {
			addColumn(pName, pValue);
		}
	}

	/**
	 * Linear search in column order. A null pName never matches, because equals(null) is false, so
	 * setColumnValue(null, v) always appends a new column.
	 */
	private EntityColumn getColumn(String pName) {
		for (EntityColumn column : mColumns) {
			if (column.getName() != null && column.getName().equals(pName)) {
				return column;
			}
		}
		return null;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "EntityRow" : "");
		super.serialize(ser, named);

		ser.addProperty("TableName", mTableName);
		// The id is written as decimal text, so -1 becomes "-1".
		ser.addProperty("RowId", String.valueOf(mRowId));

		ser.addProperty("Columns", null);
		for (EntityColumn item : mColumns) {
			item.serialize(ser, true);
		}

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("TableName")) {
					mTableName = node.value;
				} else if (node.name.equals("RowId")) {
					// Integer.parseInt(null) also throws NumberFormatException, so a RowId node
					// with no value ends at -1, just as non-numeric text does.
					try {
						mRowId = Integer.parseInt(node.value);
					} catch (NumberFormatException e) {
						mRowId = -1;
					}
				} else if (node.name.equals("Columns")) {
					// Replaced by a new list even when the node is empty, so mColumns is never
					// null.
					mColumns = new ArrayList<EntityColumn>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							EntityColumn obj = new EntityColumn();
							obj.deserialize(node2.list);
							mColumns.add(obj);
						}
					}
				}
			}
		}
	}

	/**
	 * Copia profunda: las columnas tambien se copian
	 */
	@Override
	public EntityRow clone() {
		// The new row gets its own column list filled with cloned columns, so setValue on the copy
		// leaves the original unchanged.
		EntityRow clonObj = new EntityRow(mTableName, mRowId);
		for (EntityColumn column : mColumns) {
			clonObj.addColumn(column.clone());
		}
		return clonObj;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as orders[7]{id=15, note=}: the table name, the row id, then
		// name=value pairs joined by ", ".
		sb.append(mTableName).append('[').append(mRowId).append("]{");
		for (int i = 0; i < mColumns.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(mColumns.get(i).getName()).append('=').append(mColumns.get(i).getValue());
		}
		sb.append('}');
		return sb.toString();
	}
}
