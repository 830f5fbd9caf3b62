/*
 * Sends SOAP requests by HTTP POST and turns the XML reply into an EnvelopeResponse. invoke
 * serializes the EnvelopeRequest, opens a connection to mUrl with a SOAPAction header built from
 * the namespace, contract name and action, applies timeouts and socket factories, posts the body,
 * then reads the input or error stream. A redirect re-enters invoke with the new URL and a 503
 * becomes a SoapException. Otherwise namespace prefixes are stripped so the Body, Header and Fault
 * helpers can match plain tag names, and a Fault in the body is thrown as a SoapException.
 */
package com.obrovio.webservice;

import android.os.Build;
import android.util.Log;

import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParamList;
import com.obrovio.webservice.responses.fault.Fault;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebService {

	/**
	 * These values are read from Configuration once, when the instance is built, so later changes
	 * to Configuration do not reach an existing WebService.
	 */
	int DEFAULT_CONNECTION_TIMEOUT = Configuration.getConnectionTimeout();
	int DEFAULT_READ_TIMEOUT = Configuration.getReadTimeout();
	boolean TRUST_ALL_CERTS = Configuration.isTrustAllCerts();
	/**
	 * web service url
	 */
	String mUrl;

	/**
	 * web service namespace
	 */
	String mNamespace;

	/**
	 * Contract name placed between the namespace and the action in the SOAPAction header.
	 */
	String mContracName;

	public WebService(String url, String namespace, String contracName) {
		mUrl = url;
		mNamespace = namespace;
		mContracName = contracName;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public void setNamespace(String namespace) {
		this.mNamespace = namespace;
	}

	protected EnvelopeResponse invoke(EnvelopeRequest request, String action)
			throws SoapException, IOException {

		Log.d("WebService", action);
		String requestString = null;
		HttpURLConnection connection = null;
		try {
			requestString = request.makeRequest();

			URL url = new URL(mUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type",
					"text/xml; charset=utf-8");

			connection.setRequestProperty("SOAPAction", getSoapAction(action));

			// A chunk length of 0 asks for the default chunk size, so the body is streamed without
			// a Content-Length.
			connection.setChunkedStreamingMode(0);
			connection.setDoOutput(true);

			connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

			// Runs before any stream is opened, because the socket factory must be set before the
			// connection is made.
			enableTLSIfNecessary(connection);
			
			if(TRUST_ALL_CERTS) {
				trustAllCerts(connection);
			}

			// Opening the output stream starts the connection, so every setting above must already
			// be applied.
			postData(connection.getOutputStream(), requestString.getBytes());

			String response;
			int responseCode;
			try {
				// getInputStream throws FileNotFoundException for error status codes, so the reply
				// is then read from the error stream. This lets a server error that carries a SOAP
				// fault still reach the fault parsing below.
				response = retrieveData(connection.getInputStream());
				responseCode = connection.getResponseCode();
			} catch (FileNotFoundException ex) {
				// error.
				response = retrieveData(connection.getErrorStream());
				responseCode = connection.getResponseCode();
				// Only a 404 is rethrown; other error codes continue with the body read from the
				// error stream.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					throw ex;
				}
			}

			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// mUrl is replaced for good, so later calls on this instance also go to the
				// redirected address.
				mUrl = connection.getHeaderField("Location");
				Log.i("WebService", "Redirect: " + mUrl);
				// The recursive call opens its own connection; this one is closed by the finally
				// block once it returns.
				return invoke(request, action);
			}

			if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
				// The 503 fault uses the status code as its code and the Body text as its message.
				response = getResponse(response);
				Fault fault = new Fault((String.valueOf(responseCode)),
						response, null);
				throw new SoapException(fault);
			}

			// For example "<s:Body>" becomes "<Body>" and "</s:Body>" becomes "</Body>". The
			// helpers below search only for unprefixed tags.
			response = clearNamespaces(response); // Put all tags into the same
													// namespace

			String body = getResponse(response);
			Log.d("RESPONSE", body);
			WebServiceParamList headers = getHeaders(response);
			EnvelopeResponse envelopeResponse = new EnvelopeResponse();
			envelopeResponse.setResponse(body);
			envelopeResponse.setHeaders(headers);

			if (ifError(body)) {
				Fault fault = getFault(body);
				throw new SoapException(fault);
			}			

			return envelopeResponse;

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String getSoapAction(String action) {
		String namespace = mNamespace;
		// Adds a separating slash only when the namespace does not already end with one.
		if (!namespace.endsWith("/")) {
			namespace = namespace.concat("/");
		}
		return namespace.concat(mContracName).concat("/").concat(action);
	}

	private void postData(OutputStream os, byte[] bytes) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(os);
		bos.write(bytes);
		bos.flush();
		// Closing the stream ends the chunked body, so the server sees the full request.
		bos.close();
	}

	private String retrieveData(InputStream is) throws IOException {
		return IOUtil.streamToString(is);
	}

	private String clearNamespaces(String xml) {
		// \w does not match '/', so closing tags need the second replacement.
		return xml.replaceAll("<\\w*:", "<").replaceAll("</\\w*:", "</");
	}

	private String getResponse(String result) {
		// For "<Body>x</Body>" index is 6 and endIndex 7, giving "x". When "</Body>" is absent,
		// endIndex is -1, substring throws and an empty string is returned.
		int index = result.indexOf("<Body>") + "<Body>".length();
		int endIndex = result.indexOf("</Body>");
		try {
			return result.substring(index, endIndex);
		} catch (Exception ex) {
			return "";
		}
	}

	private String getHeader(String result) {
		int index = result.indexOf("<Header>") + "<Header>".length();
		int endIndex = result.indexOf("</Header>");
		try {
			return result.substring(index, endIndex);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Each node from the parsed Header becomes a name/value WebServiceParam. When the parser
	 * returns no property list, the list comes back empty.
	 */
	private WebServiceParamList getHeaders(String result) {
		String object = getHeader(result);
		Serializer serializer = new Serializer();
		serializer.fromXML(object);
		WebServiceParamList headers = new WebServiceParamList();
		ArrayList<Serializer.SerializedNode> params = serializer.getPropertyList();

		if (params != null) {
			for (Serializer.SerializedNode node : params) {
				com.obrovio.webservice.objects.WebServiceParam param = new com.obrovio.webservice.objects.WebServiceParam(node.name,
						node.value);
				headers.add(param);
			}
		}

		return headers;
	}

	private boolean ifError(String result) {
		boolean error = false;
		// Fault is searched anywhere in the body text; (.|\n) lets the match span line breaks,
		// since '.' alone stops at them.
		String regex = "<Fault>((.|\\n)*)</Fault>";

		Pattern faultPattern = Pattern.compile(regex);

		Matcher matcher = faultPattern.matcher(result);
		error = matcher.find();

		return error;
	}

	private Fault getFault(String result) {
		Serializer serializer = new Serializer();
		Fault fault = new Fault();

		serializer.fromXML(result, false);
		fault.deserialize(serializer.getPropertyList());

		return fault;
	}
	
	private void enableTLSIfNecessary(HttpURLConnection conn) {
		 // Applies only to HTTPS connections on API level KITKAT or lower; failures are printed
		 // and the connection keeps its default factory.
		 if ( android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && (conn instanceof HttpsURLConnection)) {
		        try {
					((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
		    }
	}
	
	private void trustAllCerts(HttpURLConnection conn) {
		if (conn instanceof HttpsURLConnection) {

	    try {
			// Use the platform's default trust managers to validate certificate chains
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Keep new SSL context
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)conn;
			httpsUrlConnection.setSSLSocketFactory(sc.getSocketFactory());
	    } catch (GeneralSecurityException e) {
		}
	}
}
}
