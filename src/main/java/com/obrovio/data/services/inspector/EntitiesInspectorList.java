package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * Lista de inspectores de entidades ("Entities"); cada elemento se escribe como "EntityInspector".
 */
public class EntitiesInspectorList extends ArrayList<EntityInspector> implements ISerializable {

	public EntitiesInspectorList() {
		super();
	}

	@Override
	public void serialize(Serializer serializer, boolean addNode) {
		serializer.initData(addNode ? "Entities" : "");
		for (EntityInspector inspector : this) {
			inspector.serialize(serializer, true);
		}
		serializer.endData(addNode);
	}

	/**
	 * Each child node is one EntityInspector, read from its own children and appended in order.
	 */
	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list == null) {
			return;
		}
		for (SerializedNode node : list) {
			EntityInspector inspector = new EntityInspector();
			inspector.deserialize(node.list);
			add(inspector);
		}
	}
}
