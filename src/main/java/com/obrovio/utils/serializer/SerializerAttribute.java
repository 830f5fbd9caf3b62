/*
 * Immutable key and value pair for one attribute, fixed by the constructor with no setter to
 * change either.
 */
package com.obrovio.utils.serializer;

/**
 * Attribute (key="value") of a serialized node
 */
public class SerializerAttribute {

	private String mKey;
	private String mValue;

	public SerializerAttribute(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
