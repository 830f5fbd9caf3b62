/*
 * Builds a SOAP envelope with a header and a body, lets callers add header values and body
 * parameters, objects or lists, and serializes the whole tree to XML through makeRequest. The body
 * and header are bound to the contract namespace under prefix n, the envelope to the SOAP envelope
 * namespace under e, with an extra i prefix for XML Schema instance. Each call that brings its own
 * namespace gets a fresh numbered prefix, so several namespaces can appear in one request.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

/**
 * Object to represent a Soap Request Envelope
 * 
 *
 */

public class EnvelopeRequest {
	
	/**
	 * Counters for generated prefixes, h0, h1 and so on for headers, and s0, s1 and so on for body
	 * objects. They are kept per instance, so prefixes never repeat within one request.
	 */
	private int mHeaderIndex = 0;
	private int mBodyObjectIndex = 0;
	
	SoapEnvelope mEnvelope = null;
	
	/**
	 * Creates no request element in the body, unlike the two-argument constructor, which creates
	 * one named by name.
	 */
	public EnvelopeRequest(String contractNamespace) {
		mEnvelope = new SoapEnvelope();
		mEnvelope.setBody(new SoapBody());
		mEnvelope.setHeader(new SoapHeader());
		mEnvelope.getBody().setNamespace("n", contractNamespace);
		mEnvelope.getHeader().setNamespace("n", contractNamespace);
		mEnvelope.setNamespace("e", "http://schemas.xmlsoap.org/soap/envelope/");
		mEnvelope.addExtraNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");
	}
	
	public EnvelopeRequest(String contractNamespace, String name) {
		mEnvelope = new SoapEnvelope();
		mEnvelope.setBody(new SoapBody());
		mEnvelope.setHeader(new SoapHeader());
		mEnvelope.getBody().setRequest(new SoapRequest());
		mEnvelope.getBody().getRequest().setName(name);
		mEnvelope.getBody().setNamespace("n", contractNamespace);
		mEnvelope.getHeader().setNamespace("n", contractNamespace);
		mEnvelope.setNamespace("e", "http://schemas.xmlsoap.org/soap/envelope/");
		mEnvelope.addExtraNamespace("i", "http://www.w3.org/2001/XMLSchema-instance");
	}
	
	public void addHeader(SoapParam param) {
		mEnvelope.getHeader().getParams().add(param);
	}
	
	public void addHeader(String name, String value) {
		addHeader(new SoapParam(name, value));
	}
	
	public void addHeader(String name, String value, String namespace) {
		SoapParam param = new SoapParam(name, value);
		// The first call produces prefix "h0", the next "h1".
		param.setNamespace(new Namespace("h".concat(String.valueOf(mHeaderIndex++)), namespace));
		addHeader(param);
	}
	
	public void addParam(String name, String value) {
		SoapBodyObject param = new SoapBodyObject(new SoapParam(name, value));
		mEnvelope.getBody().getRequest().getObjects().add(param);
	}
	
	public void addObject(String name, Serializable obj) {
		SoapBodyObject param = new SoapBodyObject(obj, name);
		mEnvelope.getBody().getRequest().getObjects().add(param);
	}
	
	public void addObject(String name, Serializable obj, String namespace) {
		if(obj != null) {
			// addObject and addList share this counter: an object followed by a list, each with a
			// namespace, get "s0" and "s1". A null object takes no prefix and leaves the counter
			// unchanged.
			obj.setNamespace("s".concat(String.valueOf(mBodyObjectIndex++)), namespace);
		}
		SoapBodyObject param = new SoapBodyObject(obj, name);
		mEnvelope.getBody().getRequest().getObjects().add(param);
	}
	
	@SuppressWarnings("rawtypes")
	public void addList(String name, ArrayList list) {
		SoapBodyObject param = new SoapBodyObject(list, name);
		mEnvelope.getBody().getRequest().getObjects().add(param);
	}
	
	@SuppressWarnings("rawtypes")
	public void addList(String name, ArrayList list, String namespace) {
		// The prefix is taken even when list is null, unlike addObject.
		Namespace objectNamespace = new Namespace("s".concat(String.valueOf(mBodyObjectIndex++)), namespace);
		SoapBodyObject param = new SoapBodyObject(list, name, objectNamespace);
		mEnvelope.getBody().getRequest().getObjects().add(param);
	}
	
	public String makeRequest() {
		Serializer serializer = new Serializer();
		// The envelope's serialize call fills the serializer, which then renders the XML string.
		mEnvelope.serialize(serializer, true);
		
		return serializer.toXML();
	}
	
	public void addObject(String name, ISerializable obj, String namespace, SoapObj.NamespaceType namespaceType) {}
	
}
