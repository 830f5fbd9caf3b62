/*
 * Stand-in for the app's SOAP backend (its maker's server cannot be had): SOAP 1.1 envelopes.
 * Reads a request with a plain DOM (prefixes dropped, as the app's own client does), writes
 * WCF-style responses and faults. Only what the app's client sends and reads; no WSDL, no
 * schema checks, no SOAP 1.2.
 */
package com.obrovio.stubserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Soap {

	static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** A fault to send back: an error code of the app's ServiceErrorCode table (0 = general) and a text. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int mCode;

		Fault(int code, String text) {
			super(text);
			mCode = code;
		}
	}

	/** The operation element of a request, with its namespace and name. */
	static class Request {
		final String mNamespace;
		final String mAction;
		final Element mOperation;
		/** Base URL the client used (set by the server), for service URLs it hands out. */
		String mBaseUrl;

		Request(String soapAction, byte[] body) throws Fault {
			Document doc;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(false);
				f.setExpandEntityReferences(false);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			} catch (Exception e) {
				throw new Fault(0, "Bad request XML: " + e.getMessage());
			}
			Element b = child(doc.getDocumentElement(), "Body");
			mOperation = b == null ? null : first(b);
			if (mOperation == null)
				throw new Fault(0, "No operation in the SOAP body");
			// SOAPAction: "<namespace>/<contract>/<action>", quotes allowed
			String a = soapAction == null ? "" : soapAction.replace("\"", "").trim();
			int last = a.lastIndexOf('/');
			int prev = last > 0 ? a.lastIndexOf('/', last - 1) : -1;
			mAction = last >= 0 ? a.substring(last + 1) : local(mOperation);
			mNamespace = prev >= 0 ? a.substring(0, prev) : "";
		}

		/** Direct child of the operation element. */
		Element param(String name) {
			return child(mOperation, name);
		}

		String text(String name) {
			return Soap.text(mOperation, name);
		}
	}

	// ---- DOM helpers (local names, prefixes ignored)

	static String local(Node n) {
		String s = n.getNodeName();
		int i = s.indexOf(':');
		return i < 0 ? s : s.substring(i + 1);
	}

	static Element first(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					l.add((Element) n);
		return l;
	}

	static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<>();
		for (Element c : children(e))
			if (local(c).equals(name))
				l.add(c);
		return l;
	}

	static Element child(Element e, String name) {
		List<Element> l = children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Text of a direct child, null when the child is absent or marked i:nil. */
	static String text(Element e, String name) {
		Element c = e == null ? null : child(e, name);
		if (c == null || "true".equals(c.getAttribute("i:nil")))
			return null;
		return c.getTextContent();
	}

	/** The leaf children of an element as name -> text (a data contract as the app sends it). */
	static Map<String, String> fields(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element c : children(e))
			if (first(c) == null)
				m.put(local(c), c.getTextContent());
		return m;
	}

	// ---- writing

	/** Small XML writer: open/leaf/close, text escaped. */
	static class Xml {
		private final StringBuilder mSb = new StringBuilder();
		private final Deque<String> mOpen = new ArrayDeque<>();

		/** attrs: name, value, name, value... */
		Xml open(String name, String... attrs) {
			mSb.append('<').append(name);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				mSb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			mSb.append('>');
			mOpen.push(name);
			return this;
		}

		Xml close() {
			mSb.append("</").append(mOpen.pop()).append('>');
			return this;
		}

		/**
		 * A leaf element; a null value writes an empty element. A leaf named Body (a message's) is
		 * closed as "</Body >": the app's client cuts the reply at the first "</Body>".
		 */
		Xml leaf(String name, Object value) {
			mSb.append('<').append(name).append('>');
			if (value != null)
				mSb.append(esc(String.valueOf(value)));
			mSb.append("</").append(name).append(name.equals("Body") ? " >" : ">");
			return this;
		}

		/** <name><col>value</col>...</name> from a record's columns. */
		Xml row(String name, Map<String, String> row, String... cols) {
			open(name);
			for (String c : cols)
				leaf(c, row.get(c));
			return close();
		}

		Xml raw(String xml) {
			mSb.append(xml);
			return this;
		}

		@Override
		public String toString() {
			return mSb.toString();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Envelope of a response: result is the content of <ActionResult>. */
	static String response(Request req, String result) {
		Xml x = new Xml();
		x.open("s:Envelope", "xmlns:s", ENV_NS).open("s:Body");
		x.open(req.mAction + "Response", "xmlns", req.mNamespace).open(req.mAction + "Result").raw(result);
		x.close().close().close().close();
		return x.toString();
	}

	/** Sent with HTTP 200: the app's client reads no body of a 500 under a desktop JVM. */
	static String fault(Fault f) {
		Xml x = new Xml();
		x.open("s:Envelope", "xmlns:s", ENV_NS).open("s:Body").open("s:Fault");
		x.leaf("faultcode", f.mCode == 0 ? "s:Server" : "s:Client");
		x.leaf("faultstring", f.getMessage());
		x.open("detail").open("ServiceError").leaf("Code", f.mCode).leaf("Message", f.getMessage()).close().close();
		x.close().close().close();
		return x.toString();
	}
}
