package com.obrovio.webservice;

/**
 * Allows to redefine certain configuration parameters
 * to adapt to the behaviour of the server requested
 *
 */
public class Configuration {

	private static final int MAX_CONNECTION_TIMEOUT = 10000; // 10 sec
	private static final int MAX_READ_TIMEOUT = 10000; // 10 sec

	private static int mConnectionTimeout = 60 * 1000; // 1 minute
	private static int mReadTimeout = 60 * 1000; // 1 minute
	private static boolean trustAllCerts = false;

	/**
	 * Returns timeout to set when connection is established
	 * @return integer (ms)
	 */
	public static int getConnectionTimeout () {
		return mConnectionTimeout;
	}

	/**
	 * Sets the timeout to use when stablishing the connection.
	 * Values not greater than 10 sec are ignored.
	 * @param connectionTimeout
	 */
	public static void setConnectionTimeout (int connectionTimeout) {

		if (connectionTimeout > MAX_CONNECTION_TIMEOUT) {
			mConnectionTimeout = connectionTimeout;
		}
	}

	/**
	 * Returns timeout to set when data is being read
	 * @return integer (ms)
	 */
	public static int getReadTimeout () {
		return mReadTimeout;
	}

	/**
	 * Sets the timeout to use when receiving data.
	 * Values not greater than 10 sec are ignored.
	 * @param readTimeout
	 */
	public static void setReadTimeout (int readTimeout) {

		if (readTimeout > MAX_READ_TIMEOUT) {
			mReadTimeout = readTimeout;
		}
	}
	
	/**
	 * Returns wether or not all certificates are accepted
	 * @return true or false
	 */
	public static boolean isTrustAllCerts () {
		return trustAllCerts;
	}
	
	/**
	 * Sets whether or all certificates are accepted or not
	 * @param trustAll 
	 */
	public static void setTrustAllCerts(boolean trustAll) {
		trustAllCerts = trustAll;
	}

}
