package com.obrovio.core.exceptions;

/**
 * Pending data could not be sent to the server
 */
public class SendDataException extends Exception {

	public SendDataException(String message) {
		super(message);
	}
}
