/*
 * Holds an application's schema definition: one principal entity, a list of master entity versions
 * and a list of relations. serialize puts the principal under an empty "Principal" property and
 * writes each list item as its own named element. deserialize rebuilds each part from the sub-list
 * of the node with the same name.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Definicion del esquema: entidad principal (con sus detalles), entidades maestras y relaciones.
 * Las listas nunca son null: los llamantes las recorren sin comprobarlo.
 */
public class DefinitionSchema extends Serializable {

	EntityWork mPrincipal;
	/**
	 * Both lists start empty, so a schema that was made with the no-arg constructor and never read
	 * still gives callers lists they can loop over.
	 */
	ArrayList<EntityVersion> mMasters = new ArrayList<EntityVersion>();
	ArrayList<RelationSchema> mRelations = new ArrayList<RelationSchema>();

	public DefinitionSchema() {

	}

	public EntityWork getPrincipal() {
		return mPrincipal;
	}

	public ArrayList<EntityVersion> getMasters() {
		return mMasters;
	}

	public ArrayList<RelationSchema> getRelations() {
		return mRelations;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "DefinitionSchema" : "");
		super.serialize(ser, named);

		ser.addProperty("Principal", null);
		if (mPrincipal != null) {
			mPrincipal.serialize(ser, false);
		}

		ser.addProperty("Masters", null);
		if (mMasters != null) {
			for (EntityVersion item : mMasters) {
				item.serialize(ser, true);
			}
		}

		ser.addProperty("Relations", null);
		if (mRelations != null) {
			for (RelationSchema item : mRelations) {
				item.serialize(ser, true);
			}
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
				// mPrincipal stays null when the input has no "Principal" node; it is the only
				// field here that callers may find null.
				if (node.name.equals("Principal")) {
					mPrincipal = new EntityWork();
					mPrincipal.deserialize(node.list);
				} else if (node.name.equals("Masters")) {
					// A new list is assigned even when node.list is null, which keeps the field
					// non-null; items are added in input order.
					mMasters = new ArrayList<EntityVersion>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							EntityVersion obj = new EntityVersion();
							obj.deserialize(node2.list);
							mMasters.add(obj);
						}
					}
				} else if (node.name.equals("Relations")) {
					// Same rule as Masters: replaced by a new list and never left null, even for
					// an empty "Relations" node.
					mRelations = new ArrayList<RelationSchema>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							RelationSchema obj = new RelationSchema();
							obj.deserialize(node2.list);
							mRelations.add(obj);
						}
					}
				}
			}
		}
	}
}
