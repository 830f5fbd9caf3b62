package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;

/**
 * SOAP Body: holds the request of the operation
 */
public class SoapBody extends SoapObj {

	private SoapRequest mRequest = null;

	public SoapBody() {
	}

	public SoapRequest getRequest() {
		return mRequest;
	}

	public void setRequest(SoapRequest request) {
		mRequest = request;
	}

	/**
	 * Appends &lt;Body&gt; to the current node
	 * @param serializer
	 */
	public void serialize(Serializer serializer) {
		serializer.addProperty("Body", null);
		serializer.initData("");
		// The prefix passes to the operation element (the Body tag keeps the Envelope's)
		writeNamespace(serializer);

		// Without operation (EnvelopeRequest(String)) the Body is empty
		if (mRequest != null) {
			mRequest.serialize(serializer);
		}

		serializer.endData(false);
	}
}
