/*
 * Tests WebService against a local HTTP server on the loopback address. For each test the server
 * records the SOAPAction header and the request body, then answers with a fixed status and
 * envelope. One test parses the posted request with a namespace-aware DOM parser, checking the
 * SOAP 1.1 envelope, the header, the operation element and the escaped or namespaced parameters,
 * and then deserializes the reply. Another test turns a SOAP fault into a SoapException, and a
 * third round-trips entity responses through Serializer.
 */
package com.obrovio.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.inspector.v2.ResourceInspector;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.GetDataBlobFieldResponse;
import com.obrovio.webservice.responses.GetDataEntityResponse;
import com.obrovio.webservice.responses.SetDataEntityResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	/**
	 * The SOAP 1.1 envelope namespace that the posted request and the replies must use.
	 */
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * The service namespace. It is both the namespace of the operation and its parameters and the
	 * prefix of the SOAPAction.
	 */
	private static final String NS = "http://tempuri.org/";

	/**
	 * These are written by the server's handler thread and read by the test after invoke returns.
	 */
	private HttpServer mServer;
	private String mAction;
	private String mRequest;

	/** Local listener that records the request and answers with the given envelope */
	private WebService start(final int status, final String reply) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			mAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			mRequest = IOUtil.streamToString(exchange.getRequestBody());
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is known in advance, so the response is sent with a fixed Content-Length
			// and not chunked.
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		});
		mServer.start();
		String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/Service.svc";
		return new WebService(url, NS, "IService");
	}

	@After
	public void stop() {
		// start may not have run if a test failed early, so the server is stopped only when it
		// exists.
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void postsEnvelopeAndParsesResult() throws Exception {
		WebService ws = start(200, "<s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body>"
				+ "<GetDataBlobFieldResponse xmlns=\"" + NS + "\"><GetDataBlobFieldResult xmlns:a=\"http://dc/\">"
				+ "<a:data>QUJD</a:data></GetDataBlobFieldResult></GetDataBlobFieldResponse></s:Body></s:Envelope>");

		EnvelopeRequest request = new EnvelopeRequest(NS, "GetDataBlobField");
		request.addHeader("Token", "t1");
		// The "<" in the value checks that parameters are escaped, because the parser gets back
		// the raw "a<b" below.
		request.addParam("field", "a<b");
		request.addObject("platform", new ResourceInspector("2020-01-02T03:04:05"), "http://dc/");
		EnvelopeResponse response = ws.invoke(request, "GetDataBlobField");

		assertEquals(NS + "IService/GetDataBlobField", mAction);
		// A namespace-aware parser reads it as a SOAP 1.1 envelope
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(mRequest.getBytes("UTF-8")));
		Element env = doc.getDocumentElement();
		assertEquals(SOAP_NS + "|Envelope", env.getNamespaceURI() + "|" + env.getLocalName());
		assertEquals("t1", doc.getElementsByTagNameNS(NS, "Token").item(0).getTextContent());
		Element body = (Element) doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
		// Takes the first child of Body as the operation, which requires no whitespace text before
		// it in the request.
		Element op = (Element) body.getFirstChild();
		assertEquals(NS + "|GetDataBlobField", op.getNamespaceURI() + "|" + op.getLocalName());
		assertEquals("a<b", doc.getElementsByTagNameNS(NS, "field").item(0).getTextContent());
		assertEquals("2020-01-02T03:04:05",
				doc.getElementsByTagNameNS("http://dc/", "SynchronizationDate").item(0).getTextContent());

		Serializer serializer = new Serializer();
		serializer.fromXML(response.getResponse());
		GetDataBlobFieldResponse result = new GetDataBlobFieldResponse();
		// Index 0 of the property list is GetDataBlobFieldResponse, and its list holds the result,
		// whose data is kept as the text that was sent.
		result.deserialize(serializer.getPropertyList().get(0).list);
		assertEquals("QUJD", result.getData());
	}

	@Test
	public void faultBecomesSoapException() throws Exception {
		// Status 200: the JVM's HttpURLConnection gives a plain IOException for 500 (Android does not)
		WebService ws = start(200, "<s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body><s:Fault>"
				+ "<faultcode>s:Client</faultcode><faultstring xml:lang=\"es-ES\">Token no valido</faultstring>"
				+ "<detail><ServiceError xmlns=\"http://dc/\"><Code>12</Code></ServiceError></detail>"
				+ "</s:Fault></s:Body></s:Envelope>");

		try {
			// invoke must throw. fail() marks the case where it returns normally.
			ws.invoke(new EnvelopeRequest(NS, "GetUser"), "GetUser");
			fail();
		} catch (SoapException ex) {
			assertEquals("Token no valido", ex.getMessage());
			// The fault code keeps its "s:" prefix as written. The detail is reached through
			// ServiceError and then Code, giving the text "12".
			assertEquals("s:Client", ex.getFault().getFaultCode());
			assertEquals("12", ex.getFault().getDetail().list.get(0).list.get(0).value);
		}
	}

	@Test
	public void entityResponsesKeepTheirDataOnRoundTrip() {
		Serializer in = new Serializer();
		// Builds EntityData from nested XML, which is then wrapped in both a get response and a
		// set response.
		in.fromXML("<EntityData><XmlDataSerialized><Entity><Name>Visita</Name></Entity></XmlDataSerialized></EntityData>");
		EntityData data = new EntityData();
		data.deserialize(in.getPropertyList());

		Serializer s = new Serializer();
		new GetDataEntityResponse("2020-01-02T03:04:05", data).serialize(s, true);
		Serializer r = new Serializer();
		r.fromXML(s.toXML());
		GetDataEntityResponse get = new GetDataEntityResponse();
		get.deserialize(r.getPropertyList());
		// Reaching the name through the whole chain shows that the nested entity survives the
		// round trip of each response type.
		assertEquals("Visita", get.getData().getXmlDataSerialized().getEntity().getName());

		s = new Serializer();
		new SetDataEntityResponse(data).serialize(s, true);
		r = new Serializer();
		r.fromXML(s.toXML());
		SetDataEntityResponse set = new SetDataEntityResponse();
		set.deserialize(r.getPropertyList());
		assertEquals("Visita", set.getData().getXmlDataSerialized().getEntity().getName());
	}
}
