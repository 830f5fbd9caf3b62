package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

/**
 * SOAP Header: list of simple params
 */
public class SoapHeader extends SoapObj {

	private ArrayList<SoapParam> mParams = new ArrayList<SoapParam>();

	public SoapHeader() {
	}

	public ArrayList<SoapParam> getParams() {
		return mParams;
	}

	/**
	 * Appends &lt;Header&gt; to the current node
	 * @param serializer
	 */
	public void serialize(Serializer serializer) {
		serializer.addProperty("Header", null);
		serializer.initData("");
		// The prefix passes to the params (the Header tag keeps the Envelope's)
		writeNamespace(serializer);

		for (SoapParam param : mParams) {
			param.serialize(serializer);
		}

		serializer.endData(false);
	}
}
