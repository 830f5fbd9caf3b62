package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Operation element of the Body, with its parameters
 */
public class SoapRequest {

	private String mName;
	private ArrayList<SoapBodyObject> mObjects = new ArrayList<SoapBodyObject>();

	public SoapRequest() {
	}

	public void setName(String name) {
		mName = name;
	}

	public ArrayList<SoapBodyObject> getObjects() {
		return mObjects;
	}

	/**
	 * Appends the operation element to the current node
	 * @param serializer
	 */
	public void serialize(Serializer serializer) {
		serializer.addProperty(mName, null);
		serializer.initData("");

		for (SoapBodyObject object : mObjects) {
			object.serialize(serializer);
		}

		serializer.endData(false);
	}
}
