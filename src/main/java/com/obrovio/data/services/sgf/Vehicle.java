/*
 * A customer vehicle, written as the VehicleUID and Registration properties and read back under
 * the same names.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Vehículo del cliente: identificador único y matrícula.
 */
public class Vehicle extends Serializable {

	long mVehicleUID;
	String mRegistration;

	public Vehicle() {

	}

	public Vehicle(long pVehicleUID, String pRegistration) {
		mVehicleUID = pVehicleUID;
		mRegistration = pRegistration;
	}

	public long getVehicleUID() {
		return mVehicleUID;
	}

	public String getRegistration() {
		return mRegistration;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Vehicle" : "");
		super.serialize(ser, named);

		// The id goes out as decimal text and is read back with Long.parseLong, so any long value
		// round-trips.
		ser.addProperty("VehicleUID", String.valueOf(mVehicleUID));
		ser.addProperty("Registration", mRegistration);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// A null list leaves both fields as they are. Other property names are ignored, and a
		// non-numeric VehicleUID throws NumberFormatException.
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("VehicleUID")) {
					mVehicleUID = Long.parseLong(node.value);
				} else if (node.name.equals("Registration")) {
					mRegistration = node.value;
				}
			}
		}
	}
}
