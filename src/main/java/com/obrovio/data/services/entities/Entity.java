/*
 * Holds an entity's name and its rows. Rows are written as named elements under "Rows" and rebuilt
 * from that node on read, and clone copies every row in depth.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Datos de una entidad: su nombre (el de la tabla) y sus registros
 */
public class Entity extends Serializable implements Cloneable {

	String mName;
	/**
	 * Never null: it starts empty and deserialize always assigns a new list, which is why
	 * serialize loops over it without a check.
	 */
	ArrayList<EntityRow> mRows = new ArrayList<EntityRow>();

	public Entity() {

	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this entity.
	 */
	public ArrayList<EntityRow> getRows() {
		return mRows;
	}

	/**
	 * An index outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.
	 */
	public EntityRow getRowAt(int pIndex) {
		return mRows.get(pIndex);
	}

	public void clearRows() {
		mRows.clear();
	}

	public void addRow(EntityRow pRow) {
		mRows.add(pRow);
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Entity" : "");
		super.serialize(ser, named);

		ser.addProperty("Name", mName);

		// An entity with no rows still writes the empty "Rows" property, which reads back as an
		// empty list.
		ser.addProperty("Rows", null);
		for (EntityRow item : mRows) {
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
				if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Rows")) {
					mRows = new ArrayList<EntityRow>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							EntityRow obj = new EntityRow();
							obj.deserialize(node2.list);
							mRows.add(obj);
						}
					}
				}
			}
		}
	}

	/**
	 * Copia profunda de los registros
	 */
	@Override
	public Entity clone() {
		// A new Entity is built instead of using super.clone, so the copy gets its own row list;
		// each row is cloned too, so edits to the copy's columns never reach the original.
		Entity clonObj = new Entity();
		clonObj.mName = mName;
		for (EntityRow row : mRows) {
			clonObj.addRow(row.clone());
		}
		return clonObj;
	}
}
