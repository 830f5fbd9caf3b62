package com.obrovio.utils.serializer;

import java.util.ArrayList;

/**
 * Base of the data contracts: keeps the namespace its node is written under
 */
public abstract class Serializable implements ISerializable {

	private transient String mNamespacePrefix;
	private transient String mNamespaceUri;

	public Serializable() {
	}

	public void setNamespace(String prefix, String uri) {
		mNamespacePrefix = prefix;
		mNamespaceUri = uri;
	}

	/**
	 * Applies the namespace prefix, and its xmlns attribute, to the current node
	 */
	@Override
	public void serialize(Serializer s, boolean named) {
		if (mNamespacePrefix != null && !mNamespacePrefix.equals("")) {
			s.setNamespace(mNamespacePrefix);
			if (mNamespaceUri != null) {
				s.addAttribute("xmlns:".concat(mNamespacePrefix), mNamespaceUri);
			}
		}
	}

	@Override
	public abstract void deserialize(ArrayList<Serializer.SerializedNode> list);
}
