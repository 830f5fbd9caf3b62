package com.obrovio.webservice.objects;

/**
 * Response of a web service call: content of the Body and the headers
 */
public class EnvelopeResponse {

	private String mResponse;
	private WebServiceParamList mHeaders;

	public EnvelopeResponse() {
	}

	/**
	 * Returns the XML inside the Body (namespace prefixes removed)
	 * @return string
	 */
	public String getResponse() {
		return mResponse;
	}

	public void setResponse(String response) {
		mResponse = response;
	}

	public WebServiceParamList getHeaders() {
		return mHeaders;
	}

	public void setHeaders(WebServiceParamList headers) {
		mHeaders = headers;
	}
}
