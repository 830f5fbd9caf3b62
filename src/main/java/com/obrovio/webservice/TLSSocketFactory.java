/*
 * Wraps the socket factory of a TLS SSLContext. Every createSocket overload delegates to it and
 * passes the result through enableTLS, which limits SSL sockets to TLSv1.1 and TLSv1.2. Cipher
 * suite queries are forwarded unchanged.
 */
package com.obrovio.webservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables TLSv1.1 and TLSv1.2 on the sockets it creates
 * (off by default up to API 19)
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory mInternalFactory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null managers and a null random source make the context use the platform's default key
		// managers, trust managers and SecureRandom.
		context.init(null, null, null);
		mInternalFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mInternalFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mInternalFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This layered overload wraps an already connected socket; autoClose decides whether
		// closing the SSL socket also closes s.
		return enableTLS(mInternalFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTLS(mInternalFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return enableTLS(mInternalFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(mInternalFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(mInternalFactory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Replaces the enabled protocol list rather than adding to it, so TLSv1.0 and older stay off;
	 * a socket that is not an SSLSocket is returned unchanged.
	 */
	private Socket enableTLS(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
