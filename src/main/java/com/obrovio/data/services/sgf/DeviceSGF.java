/*
 * Describes a device being registered with the fleet service and converts it to and from the
 * serializer's property model, matching properties by name as DevConfig does. It carries the
 * tracking mode and both frequencies directly rather than a DevConfig, plus a login and a numeric
 * client id.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dispositivo que se registra en el servicio de flotas (SGF) con su configuración de seguimiento.
 */
public class DeviceSGF extends Serializable {

	/**
	 * Resultado del registro del dispositivo.
	 */
	public enum RegisterDeviceResult { Success, Error }

	String mDeviceId;
	String mLogin;
	/**
	 * There is no default here, unlike DevConfig. A device built with the no-argument constructor
	 * has a null mode and serializes without a Mode property.
	 */
	DevConfig.DevConfigMode mMode;
	int mTraceFrequency;
	int mSentFrequency;
	int mClientId;

	public DeviceSGF() {

	}

	public DeviceSGF(String pDeviceId, String pLogin, DevConfig.DevConfigMode pMode, int pTraceFrequency, int pSentFrequency, int pClientId) {
		mDeviceId = pDeviceId;
		mLogin = pLogin;
		mMode = pMode;
		mTraceFrequency = pTraceFrequency;
		mSentFrequency = pSentFrequency;
		mClientId = pClientId;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "DeviceSGF" : "");
		super.serialize(ser, named);

		ser.addProperty("DeviceId", mDeviceId);
		ser.addProperty("Login", mLogin);
		if (mMode != null) {
			ser.addProperty("Mode", mMode.name());
		}
		ser.addProperty("TraceFrequency", String.valueOf(mTraceFrequency));
		ser.addProperty("SentFrequency", String.valueOf(mSentFrequency));
		ser.addProperty("ClientId", String.valueOf(mClientId));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// Unknown names are skipped, and for a repeated name the last value wins. The
				// three numeric fields throw NumberFormatException on non-numeric text, and Mode
				// throws IllegalArgumentException on a name other than None or Tracking.
				if (node.name.equals("DeviceId")) {
					mDeviceId = node.value;
				} else if (node.name.equals("Login")) {
					mLogin = node.value;
				} else if (node.name.equals("Mode")) {
					mMode = DevConfig.DevConfigMode.valueOf(node.value);
				} else if (node.name.equals("TraceFrequency")) {
					mTraceFrequency = Integer.parseInt(node.value);
				} else if (node.name.equals("SentFrequency")) {
					mSentFrequency = Integer.parseInt(node.value);
				} else if (node.name.equals("ClientId")) {
					mClientId = Integer.parseInt(node.value);
				}
			}
		}
	}
}
