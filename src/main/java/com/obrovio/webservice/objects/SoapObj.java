package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializer;

/**
 * Base of the parts of a SOAP envelope: keeps the namespace of the part's element
 */
public abstract class SoapObj {

	/**
	 * Only named by EnvelopeRequest.addObject(String, ISerializable, String, NamespaceType),
	 * whose body is empty; no constant is used.
	 */
	public enum NamespaceType {
	}

	protected Namespace mNamespace = null;

	public void setNamespace(String prefix, String uri) {
		mNamespace = new Namespace(prefix, uri);
	}

	/**
	 * Gives the current node the prefix and declares it (xmlns:prefix="uri")
	 * @param serializer
	 */
	protected void writeNamespace(Serializer serializer) {
		if (mNamespace != null) {
			serializer.setNamespace(mNamespace.getPrefix());
			serializer.addAttribute("xmlns:".concat(mNamespace.getPrefix()), mNamespace.getUri());
		}
	}
}
