/*
 * Holds a device's tracking settings and converts them to and from the serializer's property
 * model. serialize writes each field as a string property between initData and endData, after the
 * superclass's own properties. deserialize matches properties by name and parses them back, so
 * both sides must keep the same names and formats.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Configuración de seguimiento (tracking) del dispositivo. Las frecuencias se expresan en
 * segundos; con el modo None no hay seguimiento.
 */
public class DevConfig extends Serializable {

	public enum DevConfigMode { None, Tracking }

	int mSentFrequency;
	int mTraceFrequency;
	/**
	 * Defaults to None, which is also what a read leaves when no Mode property arrives.
	 */
	DevConfigMode mMode = DevConfigMode.None;
	String mParams = "";

	public DevConfig() {

	}

	/**
	 * @param pSentFrequency frecuencia de envío de posiciones
	 * @param pTraceFrequency frecuencia de toma de posiciones
	 * @param pMode modo de seguimiento
	 * @param pParams parámetros adicionales del modo
	 */
	public DevConfig(int pSentFrequency, int pTraceFrequency, DevConfigMode pMode, String pParams) {
		mSentFrequency = pSentFrequency;
		mTraceFrequency = pTraceFrequency;
		mMode = pMode;
		mParams = pParams;
	}

	public int getSentFrequency() {
		return mSentFrequency;
	}

	public int getTraceFrequency() {
		return mTraceFrequency;
	}

	public DevConfigMode getMode() {
		return mMode;
	}

	public String getParams() {
		return mParams;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "DevConfig" : "");
		super.serialize(ser, named);

		ser.addProperty("SentFrequency", String.valueOf(mSentFrequency));
		ser.addProperty("TraceFrequency", String.valueOf(mTraceFrequency));
		// A null mode is left out, so reading the data back keeps the receiver's current mode.
		if (mMode != null) {
			ser.addProperty("Mode", mMode.name());
		}
		ser.addProperty("Params", mParams);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		// A null list changes nothing. Unknown names are skipped, and a repeated name overwrites
		// the earlier value.
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("SentFrequency")) {
					// parseInt throws NumberFormatException on non-numeric text, and valueOf
					// throws IllegalArgumentException on an unknown mode name. Fields read before
					// that point stay set.
					mSentFrequency = Integer.parseInt(node.value);
				} else if (node.name.equals("TraceFrequency")) {
					mTraceFrequency = Integer.parseInt(node.value);
				} else if (node.name.equals("Mode")) {
					mMode = DevConfigMode.valueOf(node.value);
				} else if (node.name.equals("Params")) {
					mParams = node.value;
				}
			}
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "Mode: %s, TraceFrequency: %d, SentFrequency: %d, Params: %s",
				mMode, mTraceFrequency, mSentFrequency, mParams);
	}
}
