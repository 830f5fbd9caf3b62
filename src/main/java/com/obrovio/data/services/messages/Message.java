/*
 * Carries a message between users: its numeric IDs, client, addresses, subject, body, mime type,
 * type and timestamp, all serialized as text properties. The timestamp is held in one string form
 * and converted by DateTime on the way out and again on the way back in, so the field holds the
 * stored form and only the serialized node holds the wire form.
 */
package com.obrovio.data.services.messages;

import com.obrovio.data.Configuration;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Mensaje entre usuarios. El timestamp se guarda en formato AMPlus (dd/MM/yyyy HH:mm:ss) y viaja
 * en formato .NET.
 */
public class Message extends Serializable {

	/**
	 * Text is the only type, and its name is what travels in the Type property.
	 */
	public enum MessageType { Text }

	/**
	 * mId and mMsgId are separate longs, each written and read under its own property.
	 */
	long mId;
	long mMsgId;
	int mClient;
	String mSource;
	String mDestination;
	String mSubject;
	String mBody;
	String mMimeType;
	MessageType mType;
	String mTimestamp;

	public Message() {

	}

	public long getId() {
		return mId;
	}

	public void setId(long pId) {
		mId = pId;
	}

	public long getMsgId() {
		return mMsgId;
	}

	public void setMsgId(long pMsgId) {
		mMsgId = pMsgId;
	}

	public int getClient() {
		return mClient;
	}

	public void setClient(int pClient) {
		mClient = pClient;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String pSource) {
		mSource = pSource;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setDestination(String pDestination) {
		mDestination = pDestination;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String pSubject) {
		mSubject = pSubject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String pBody) {
		mBody = pBody;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String pMimeType) {
		mMimeType = pMimeType;
	}

	public MessageType getType() {
		return mType;
	}

	public void setType(MessageType pType) {
		mType = pType;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String pTimestamp) {
		mTimestamp = pTimestamp;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Message" : "");
		super.serialize(ser, named);

		// Numbers go out through String.valueOf and come back through Long.parseLong and
		// Integer.parseInt.
		ser.addProperty("Id", String.valueOf(mId));
		ser.addProperty("MsgId", String.valueOf(mMsgId));
		ser.addProperty("Client", String.valueOf(mClient));
		ser.addProperty("Source", mSource);
		ser.addProperty("Destination", mDestination);
		ser.addProperty("Subject", mSubject);
		ser.addProperty("Body", mBody);
		ser.addProperty("MimeType", mMimeType);
		// Sin tipo no se escribe el nodo, y al leer se queda en null.
		if (mType != null) {
			ser.addProperty("Type", mType.name());
		}
		// Converted at write time, with Configuration.isUseDatetimeOffset choosing the variant
		// each time serialize runs, so a change to that setting affects later writes.
		ser.addProperty("Timestamp", DateTime.getNETDateTime(mTimestamp, Configuration.isUseDatetimeOffset()));

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Id")) {
					// A non-numeric Id, MsgId or Client value throws NumberFormatException out of
					// deserialize; fields read before it keep their new values.
					mId = Long.parseLong(node.value);
				} else if (node.name.equals("MsgId")) {
					mMsgId = Long.parseLong(node.value);
				} else if (node.name.equals("Client")) {
					mClient = Integer.parseInt(node.value);
				} else if (node.name.equals("Source")) {
					mSource = node.value;
				} else if (node.name.equals("Destination")) {
					mDestination = node.value;
				} else if (node.name.equals("Subject")) {
					mSubject = node.value;
				} else if (node.name.equals("Body")) {
					mBody = node.value;
				} else if (node.name.equals("MimeType")) {
					mMimeType = node.value;
				} else if (node.name.equals("Type")) {
					// MessageType.valueOf needs the exact constant name, "Text"; any other value
					// throws IllegalArgumentException.
					mType = MessageType.valueOf(node.value);
				} else if (node.name.equals("Timestamp")) {
					// Turns the wire timestamp back into the stored form, the reverse of the
					// conversion in serialize.
					mTimestamp = DateTime.getAMPlusDateTime(node.value);
				}
			}
		}
	}
}
