/*
 * Holds one entity of an application's work schema, with its default filter and child entities,
 * and turns the whole tree into serializer nodes and back. serialize writes the entity and the
 * filter unnamed beneath their property nodes and each child as a named EntityWork node, recursing
 * down the tree. deserialize rebuilds the same tree from the node list, creating fresh objects for
 * each section it finds.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Entidad dentro del esquema de trabajo de una aplicacion: la version de entidad, su filtro por
 * defecto y sus entidades de detalle (hijas). La lista de hijas nunca es null.
 * Tambien se guarda con Gson (ApplicationStateManager).
 */
public class EntityWork extends Serializable {

	EntityVersion mEntity;
	FilterGroup mDefaultFilter;
	/**
	 * Starts empty so that getChildrens and serialize work on an object that never saw a Childrens
	 * node; deserialize swaps in a new list only when that node is present.
	 */
	ArrayList<EntityWork> mChildrens = new ArrayList<EntityWork>();

	public EntityWork() {

	}

	public EntityVersion getEntity() {
		return mEntity;
	}

	public FilterGroup getDefaultFilter() {
		return mDefaultFilter;
	}

	public ArrayList<EntityWork> getChildrens() {
		return mChildrens;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "EntityWork" : "");
		super.serialize(ser, named);

		// The Entity property is written even when mEntity is null, so a reader that sees the node
		// creates an EntityVersion even though none was written.
		ser.addProperty("Entity", null);
		if (mEntity != null) {
			mEntity.serialize(ser, false);
		}

		ser.addProperty("DefaultFilter", null);
		if (mDefaultFilter != null) {
			mDefaultFilter.serialize(ser, false);
		}

		ser.addProperty("Childrens", null);
		for (EntityWork item : mChildrens) {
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
				if (node.name.equals("Entity")) {
					mEntity = new EntityVersion();
					mEntity.deserialize(node.list);
				} else if (node.name.equals("DefaultFilter")) {
					mDefaultFilter = new FilterGroup();
					mDefaultFilter.deserialize(node.list);
				} else if (node.name.equals("Childrens")) {
					// A repeated Childrens node replaces the earlier list rather than extending
					// it. The child node's own name is not checked; only its children are read.
					mChildrens = new ArrayList<EntityWork>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							EntityWork obj = new EntityWork();
							obj.deserialize(node2.list);
							mChildrens.add(obj);
						}
					}
				}
			}
		}
	}
}
