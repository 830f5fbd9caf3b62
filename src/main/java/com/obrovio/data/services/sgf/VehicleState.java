/*
 * A vehicle state with an id, a name and an Auto flag, converted to and from the serializer's
 * property model under the names Id, Name and Auto.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Estado de un vehículo. Los estados automáticos (Auto) no se eligen a mano.
 */
public class VehicleState extends Serializable {

	int mId;
	String mName;
	boolean mAuto;

	public VehicleState() {

	}

	public VehicleState(int pId, String pName, boolean pAuto) {
		mId = pId;
		mName = pName;
		mAuto = pAuto;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public boolean isAuto() {
		return mAuto;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "VehicleState" : "");
		super.serialize(ser, named);

		ser.addProperty("Id", String.valueOf(mId));
		ser.addProperty("Name", mName);
		ser.addProperty("Auto", String.valueOf(mAuto));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// A null list keeps the current values, and unmatched names are skipped. A repeated name
		// keeps its last value. A non-numeric Id throws NumberFormatException, and any Auto text
		// other than true, in any case, reads as false.
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Id")) {
					mId = Integer.parseInt(node.value);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Auto")) {
					mAuto = Boolean.parseBoolean(node.value);
				}
			}
		}
	}
}
