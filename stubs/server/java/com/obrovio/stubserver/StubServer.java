/*
 * Stand-in for the app's SOAP backend, which is its maker's server and cannot be had.
 * A small SOAP 1.1 server on 127.0.0.1 (JDK HttpServer) answering the operations that the app's
 * ServiceManager and WebServiceManager call, from its own data folder (see Store and Backend).
 * Update packages are served over HTTP by Applications. It does not serve WSDL, HTTPS, or anything
 * the app does not call.
 *
 * Start:  java -cp CLASSES com.obrovio.stubserver.StubServer [port] [dataDir] [seedDir]
 *         or -Dstubserver.port=.. -Dstubserver.data=.. -Dstubserver.seed=..
 *         (defaults 8088, <tmpdir>/stubserver-data, stubs/server/data; seed files missing from
 *         the data folder are copied there first, so the seed itself is never changed).
 * In-process (tests): new StubServer(dataDir, seedDir).start(0) binds a free port;
 *         getUrl(), getPort(), rows(table), expireTokens(), stop().
 */
package com.obrovio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	private final Store mStore;
	private final Backend mBackend;
	private HttpServer mHttp;

	/** dataDir: where the server reads and stores; seedDir (may be null): files copied in when missing. */
	public StubServer(File dataDir, File seedDir) throws IOException {
		if (seedDir != null)
			copyMissing(seedDir, dataDir);
		mStore = new Store(dataDir);
		mBackend = new Backend(mStore);
	}

	/** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
	public StubServer start(int port) throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.createContext("/" + Applications.PACKAGES + "/", ex -> Applications.serve(mStore, ex));
		mHttp.start();
		return this;
	}

	public void stop() {
		if (mHttp != null)
			mHttp.stop(0);
		mHttp = null;
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	/** Base URL, e.g. http://127.0.0.1:8088/ ; every path on it is served. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Records of a table of the data folder, e.g. "users" or "entities/NAME" (for tests to check). */
	public List<Map<String, String>> rows(String table) {
		return mStore.rows(table);
	}

	/** Marks every token issued so far as expired. */
	public void expireTokens() {
		mBackend.expireTokens();
	}

	private void handle(HttpExchange ex) throws IOException {
		String out;
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Soap.Fault(0, "Only POST is served");
			Soap.Request req = new Soap.Request(ex.getRequestHeaders().getFirst("SOAPAction"), readAll(ex.getRequestBody()));
			String host = ex.getRequestHeaders().getFirst("Host");
			req.mBaseUrl = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
			out = Soap.response(req, mBackend.call(req));
		} catch (Soap.Fault f) {
			out = Soap.fault(f);
		} catch (Exception e) {
			e.printStackTrace();
			out = Soap.fault(new Soap.Fault(0, "Internal error: " + e));
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static void copyMissing(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			File t = new File(to, f.getName());
			if (f.isDirectory())
				copyMissing(f, t);
			else if (!t.exists())
				Files.copy(f.toPath(), t.toPath());
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8088"));
		File data = new File(args.length > 1 ? args[1] : System.getProperty("stubserver.data", new File(System.getProperty("java.io.tmpdir"), "stubserver-data").getPath()));
		File seed = new File(args.length > 2 ? args[2] : System.getProperty("stubserver.seed", "stubs/server/data"));
		StubServer s = new StubServer(data, seed).start(port);
		System.out.println("Stand-in SOAP backend on " + s.getUrl() + " data " + data.getAbsolutePath());
	}
}
