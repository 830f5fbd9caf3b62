/*
 * Holds one entity version: ids, name, field list, default filter and, when rows are exchanged,
 * the data block and one row-state string per row. serialize writes each part as a property in a
 * fixed order, with nested objects under empty properties and the row states as a block of
 * "string" properties. deserialize rebuilds each part by node name. clone copies the row data and
 * the states, so callers can change a copy's rows without touching the original.
 */
package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Version de una entidad: identificadores, nombre, campos, filtro por defecto y, cuando se envian
 * o reciben datos, los registros (XmlDataSerialized) y su estado (XmlRowState, p.ej. "Modified").
 * Tambien se guarda con Gson (ApplicationStateManager).
 */
public class EntityVersion extends Serializable implements Cloneable {

	Identifier mIdentity;
	Identifier mIdEntityVersion;
	String mName;
	/**
	 * Never null: it starts empty and deserialize always replaces it with a new list.
	 */
	ArrayList<FieldVersion> mColumns = new ArrayList<FieldVersion>();
	FilterGroup mDefaultFilter;
	XmlDataSerialized mXmlDataSerialized;
	/**
	 * Never null, for the same reason; each entry is the state text for one row.
	 */
	ArrayList<String> mXmlRowState = new ArrayList<String>();

	public EntityVersion() {

	}

	public Identifier getIdentity() {
		return mIdentity;
	}

	public Identifier getIdEntityVersion() {
		return mIdEntityVersion;
	}

	public String getName() {
		return mName;
	}

	public ArrayList<FieldVersion> getColumns() {
		return mColumns;
	}

	/**
	 * Campo con ese nombre, o null si la entidad no lo tiene
	 */
	public FieldVersion getColumnByName(String pName) {
		// Returns the first field whose name matches; fields with a null name and a null pName
		// never match.
		for (FieldVersion field : mColumns) {
			if (field.getName() != null && field.getName().equals(pName)) {
				return field;
			}
		}
		return null;
	}

	public FilterGroup getDefaultFilter() {
		return mDefaultFilter;
	}

	public XmlDataSerialized getXmlDataSerialized() {
		return mXmlDataSerialized;
	}

	public void setXmlDataSerialized(XmlDataSerialized pXmlDataSerialized) {
		mXmlDataSerialized = pXmlDataSerialized;
	}

	/**
	 * Returns the live list, so states a caller adds are included when the object is next
	 * serialized.
	 */
	public List<String> getXmlRowState() {
		return mXmlRowState;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "EntityVersion" : "");
		super.serialize(ser, named);

		ser.addProperty("Identity", null);
		if (mIdentity != null) {
			mIdentity.serialize(ser, false);
		}

		ser.addProperty("IdEntityVersion", null);
		if (mIdEntityVersion != null) {
			mIdEntityVersion.serialize(ser, false);
		}

		ser.addProperty("Name", mName);

		ser.addProperty("Columns", null);
		for (FieldVersion item : mColumns) {
			item.serialize(ser, true);
		}

		ser.addProperty("DefaultFilter", null);
		if (mDefaultFilter != null) {
			mDefaultFilter.serialize(ser, false);
		}

		ser.addProperty("XmlDataSerialized", null);
		if (mXmlDataSerialized != null) {
			mXmlDataSerialized.serialize(ser, false);
		}

		// Lista de textos: un elemento "string" por estado
		ser.addProperty("XmlRowState", null);
		// The nested block is opened only when there are states. An empty list writes just the
		// empty property, which reads back as an empty list.
		if (mXmlRowState.size() > 0) {
			// Opens an unnamed block so that the "string" entries sit inside "XmlRowState"; it is
			// closed with endData(false) to match.
			ser.initData("");
			for (String state : mXmlRowState) {
				ser.addProperty("string", state);
			}
			ser.endData(false);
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
				if (node.name.equals("Identity")) {
					mIdentity = new Identifier();
					mIdentity.deserialize(node.list);
				} else if (node.name.equals("IdEntityVersion")) {
					mIdEntityVersion = new Identifier();
					mIdEntityVersion.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Columns")) {
					mColumns = new ArrayList<FieldVersion>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							FieldVersion obj = new FieldVersion();
							obj.deserialize(node2.list);
							mColumns.add(obj);
						}
					}
				} else if (node.name.equals("DefaultFilter")) {
					mDefaultFilter = new FilterGroup();
					mDefaultFilter.deserialize(node.list);
				} else if (node.name.equals("XmlDataSerialized")) {
					mXmlDataSerialized = new XmlDataSerialized();
					mXmlDataSerialized.deserialize(node.list);
				} else if (node.name.equals("XmlRowState")) {
					// A new list is built each time, so a repeated XmlRowState node replaces the
					// earlier states instead of adding to them.
					mXmlRowState = new ArrayList<String>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							// Only each child's value is kept, not its name; a child with no value
							// adds a null entry.
							mXmlRowState.add(node2.value);
						}
					}
				}
			}
		}
	}

	/**
	 * Copia profunda de los datos (registros) y de los estados; campos, filtro e identificadores
	 * (que no se modifican) se comparten.
	 */
	@Override
	public EntityVersion clone() {
		EntityVersion clonObj;
		try {
			// super.clone gives a shallow copy: ids, name, filter and the field objects are shared
			// at this point.
			clonObj = (EntityVersion) super.clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			// The class implements Cloneable, so super.clone does not throw here; the catch exists
			// only because the exception is checked.
			return this;
		}

		// A new list holding the same FieldVersion objects: adding or removing fields in the copy
		// does not change the original's list.
		clonObj.mColumns = new ArrayList<FieldVersion>(mColumns);
		if (mXmlDataSerialized != null) {
			clonObj.mXmlDataSerialized = mXmlDataSerialized.clone();
		}
		// Strings are immutable, so copying the list is enough to make the copy's states
		// independent.
		clonObj.mXmlRowState = new ArrayList<String>(mXmlRowState);

		return clonObj;
	}
}
