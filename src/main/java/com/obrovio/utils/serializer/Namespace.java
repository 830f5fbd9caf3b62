/*
 * Immutable pair of an XML prefix and its uri, set once by the constructor and only read
 * afterwards.
 */
package com.obrovio.utils.serializer;

/**
 * XML namespace: prefix and uri
 */
public class Namespace {

	private String mPrefix;
	private String mUri;

	public Namespace(String prefix, String uri) {
		mPrefix = prefix;
		mUri = uri;
	}

	public String getPrefix() {
		return mPrefix;
	}

	public String getUri() {
		return mUri;
	}
}
