/*
 * Holds a snapshot of device state as a flat list of text properties. serialize turns each number
 * into text with String.valueOf, and deserialize parses it back with the matching parse method, so
 * values written by this class read back unchanged. Parsing is done node by node: a missing or bad
 * number leaves that field at its current value (0 on a new object), and the loop goes on to the
 * next node.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Estado del dispositivo que se envia periodicamente al servidor
 * (memoria flash libre en KB, nivel de bateria, fecha dd/MM/yyyy HH:mm:ss, id de dispositivo,
 * descripcion, RAM en uso en MB, posicion y bateria).
 */
public class DeviceInfo extends Serializable {

	int mFlashFree;
	int mBatteryLevel;
	String mDate;
	String mDeviceId;
	String mDescription;
	long mRamUsed;
	double mLongitude;
	double mLatitude;
	double mBattery;

	public DeviceInfo() {

	}

	/**
	 * The values are stored as given, in field order, with no range or format check.
	 */
	public DeviceInfo(int pFlashFree, int pBatteryLevel, String pDate, String pDeviceId, String pDescription,
			long pRamUsed, double pLongitude, double pLatitude, double pBattery) {
		this.mFlashFree = pFlashFree;
		this.mBatteryLevel = pBatteryLevel;
		this.mDate = pDate;
		this.mDeviceId = pDeviceId;
		this.mDescription = pDescription;
		this.mRamUsed = pRamUsed;
		this.mLongitude = pLongitude;
		this.mLatitude = pLatitude;
		this.mBattery = pBattery;
	}

	public int getFlashFree() {
		return mFlashFree;
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public String getDate() {
		return mDate;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDescription() {
		return mDescription;
	}

	public long getRamUsed() {
		return mRamUsed;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getBattery() {
		return mBattery;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "DeviceInfo" : "");
		super.serialize(ser, named);

		// String.valueOf gives text such as 3 to "3", 2048L to "2048" and 41.5 to "41.5"; a double
		// is always written with a decimal point, so 0.0 becomes "0.0".
		ser.addProperty("FlashFree", String.valueOf(mFlashFree));
		ser.addProperty("BatteryLevel", String.valueOf(mBatteryLevel));
		ser.addProperty("Date", mDate);
		ser.addProperty("DeviceId", mDeviceId);
		ser.addProperty("Description", mDescription);
		ser.addProperty("RamUsed", String.valueOf(mRamUsed));
		// Double.parseDouble also accepts "NaN" and "Infinity", which String.valueOf produces, so
		// those values come back unchanged too.
		ser.addProperty("Longitude", String.valueOf(mLongitude));
		ser.addProperty("Latitude", String.valueOf(mLatitude));
		ser.addProperty("Battery", String.valueOf(mBattery));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// A node without a value is skipped before any parse, so text fields keep their
				// earlier value instead of being set to null.
				if (node.value == null) {
					continue;
				}
				// The try is inside the loop, so one failure affects only that node. For example,
				// FlashFree "12.5" makes parseInt throw, mFlashFree stays 0, and the Date node
				// that follows is still read.
				try {
					if (node.name.equals("FlashFree")) {
						mFlashFree = Integer.parseInt(node.value);
					} else if (node.name.equals("BatteryLevel")) {
						mBatteryLevel = Integer.parseInt(node.value);
					} else if (node.name.equals("Date")) {
						mDate = node.value;
					} else if (node.name.equals("DeviceId")) {
						mDeviceId = node.value;
					} else if (node.name.equals("Description")) {
						mDescription = node.value;
					} else if (node.name.equals("RamUsed")) {
						mRamUsed = Long.parseLong(node.value);
					} else if (node.name.equals("Longitude")) {
						mLongitude = Double.parseDouble(node.value);
					} else if (node.name.equals("Latitude")) {
						mLatitude = Double.parseDouble(node.value);
					} else if (node.name.equals("Battery")) {
						mBattery = Double.parseDouble(node.value);
					}
				} catch (NumberFormatException e) {
					// Un numero ausente o no valido deja el valor por defecto
				}
			}
		}
	}
}
