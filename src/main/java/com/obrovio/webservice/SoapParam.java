package com.obrovio.webservice;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapObj;

/**
 * Simple SOAP parameter (name / value), used for headers and operation parameters
 */
public class SoapParam extends SoapObj {

	private String mName;
	private String mValue;

	public SoapParam(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Namespace of the parameter's own element (prefix declared on it)
	 * @param namespace
	 */
	public void setNamespace(Namespace namespace) {
		mNamespace = namespace;
	}

	/**
	 * Appends the parameter as a leaf of the current node. A null value is sent as i:nil.
	 * @param serializer
	 */
	public void serialize(Serializer serializer) {
		if (mValue == null) {
			// "" keeps the leaf rule of the Serializer, so an own prefix is still used
			serializer.addProperty(mName, "");
			serializer.addAttribute("i:nil", "true");
		} else {
			serializer.addProperty(mName, mValue);
		}

		writeNamespace(serializer);
	}
}
