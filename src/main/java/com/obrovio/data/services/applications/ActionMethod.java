package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Metodo de un evento (ActionEvent). El nombre va como atributo "name" del nodo del metodo,
 * que es donde ActionEvent lo lee.
 */
public class ActionMethod extends Serializable {

	String mName;

	public ActionMethod() {

	}

	public void setName(String pName) {
		this.mName = pName;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "method" : "");
		super.serialize(ser, named);
		// Con named false el nodo actual es el envoltorio "method" que abrio ActionEvent
		ser.addAttribute("name", mName);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("name")) {
					mName = node.value;
				}
			}
		}
	}
}
