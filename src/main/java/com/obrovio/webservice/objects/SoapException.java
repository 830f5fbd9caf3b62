package com.obrovio.webservice.objects;

import com.obrovio.webservice.responses.fault.Fault;

/**
 * Exception thrown when the server answers with a SOAP Fault.
 * The message is the fault string.
 */
public class SoapException extends Exception {

	private static final long serialVersionUID = 1L;

	private Fault mFault;

	public SoapException(Fault fault) {
		super(fault.getFaultString());
		mFault = fault;
	}

	public Fault getFault() {
		return mFault;
	}
}
