/*
 * Records one vehicle alarm firing: alarm, level, vehicle, coordinates and fire date, serialized
 * as text properties and parsed back into their numeric types. The fire date is held in one string
 * form and converted by DateTime when written and again when read.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.data.Configuration;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Disparo de una alarma de vehículo: alarma, nivel, vehículo, posición (X longitud, Y latitud) y
 * fecha en formato AMPlus (dd/MM/yyyy HH:mm:ss), que viaja en formato .NET.
 */
public class AlarmLog extends Serializable {

	int mAlarm;
	int mLevel;
	long mUIDVehicle;
	double mXCoord;
	double mYCoord;
	/**
	 * Holds the stored date form; only the serialized node carries the converted one.
	 */
	String mFireDate;

	public AlarmLog() {

	}

	public int getAlarm() {
		return mAlarm;
	}

	public void setAlarm(int pAlarm) {
		mAlarm = pAlarm;
	}

	public void setLevel(int pLevel) {
		mLevel = pLevel;
	}

	public void setUIDVehicle(long pUIDVehicle) {
		mUIDVehicle = pUIDVehicle;
	}

	public void setXCoord(double pXCoord) {
		mXCoord = pXCoord;
	}

	public void setYCoord(double pYCoord) {
		mYCoord = pYCoord;
	}

	public void setFireDate(String pFireDate) {
		mFireDate = pFireDate;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "AlarmLog" : "");
		super.serialize(ser, named);

		ser.addProperty("Alarm", String.valueOf(mAlarm));
		ser.addProperty("Level", String.valueOf(mLevel));
		ser.addProperty("UIDVehicle", String.valueOf(mUIDVehicle));
		// Double.toString gives e.g. "-3.7034" and switches to exponent form for very small or
		// very large magnitudes, such as "1.0E-4"; Double.parseDouble reads both forms back.
		ser.addProperty("XCoord", String.valueOf(mXCoord));
		ser.addProperty("YCoord", String.valueOf(mYCoord));
		// The date is converted on every call, using the current Configuration.isUseDatetimeOffset
		// setting.
		ser.addProperty("FireDate", DateTime.getNETDateTime(mFireDate, Configuration.isUseDatetimeOffset()));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Alarm")) {
					// Integer, Long and Double parsing throw NumberFormatException on a
					// non-numeric value, which leaves deserialize part way through.
					mAlarm = Integer.parseInt(node.value);
				} else if (node.name.equals("Level")) {
					mLevel = Integer.parseInt(node.value);
				} else if (node.name.equals("UIDVehicle")) {
					mUIDVehicle = Long.parseLong(node.value);
				} else if (node.name.equals("XCoord")) {
					mXCoord = Double.parseDouble(node.value);
				} else if (node.name.equals("YCoord")) {
					mYCoord = Double.parseDouble(node.value);
				} else if (node.name.equals("FireDate")) {
					mFireDate = DateTime.getAMPlusDateTime(node.value);
				}
			}
		}
	}
}
