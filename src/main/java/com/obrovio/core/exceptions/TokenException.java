package com.obrovio.core.exceptions;

/**
 * The session token was not obtained or is no longer valid
 */
public class TokenException extends Exception {
}
