package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * SOAP Envelope: header and body
 */
public class SoapEnvelope extends SoapObj {

	private SoapHeader mHeader = null;
	private SoapBody mBody = null;
	private ArrayList<Namespace> mExtraNamespaces = new ArrayList<Namespace>();

	public SoapEnvelope() {
	}

	public SoapHeader getHeader() {
		return mHeader;
	}

	public void setHeader(SoapHeader header) {
		mHeader = header;
	}

	public SoapBody getBody() {
		return mBody;
	}

	public void setBody(SoapBody body) {
		mBody = body;
	}

	/**
	 * Namespace only declared on the Envelope (e.g. "i" for i:nil)
	 * @param prefix
	 * @param uri
	 */
	public void addExtraNamespace(String prefix, String uri) {
		mExtraNamespaces.add(new Namespace(prefix, uri));
	}

	/**
	 * Writes &lt;Envelope&gt; with its Header and Body
	 * @param serializer
	 * @param named true when it is the root (always, from EnvelopeRequest)
	 */
	public void serialize(Serializer serializer, boolean named) {
		serializer.initData(named ? "Envelope" : "");
		writeNamespace(serializer);
		for (Namespace namespace : mExtraNamespaces) {
			serializer.addAttribute("xmlns:".concat(namespace.getPrefix()), namespace.getUri());
		}

		mHeader.serialize(serializer);
		mBody.serialize(serializer);

		serializer.endData(named);
	}
}
