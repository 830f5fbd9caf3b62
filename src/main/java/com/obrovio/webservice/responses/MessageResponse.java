/*
 * Wraps one Message for the Serializer under the property name "Message", with a capital M, which
 * deserialize matches case-sensitively. The message is nested with isRoot false, so only the outer
 * call uses the root name "MessageResponse".
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageResponse implements ISerializable {

    Message mMessage;

    public MessageResponse() {
    }

    public MessageResponse(Message message) {
        this.mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        this.mMessage = message;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "MessageResponse" : "");
        // The "Message" property is added whether or not mMessage is set; a null message only
        // skips the nested serialize call.
        serializer.addProperty("Message", null);
        if (mMessage != null)
            mMessage.serialize(serializer, false);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                // Each "Message" node replaces mMessage with a fresh instance, so duplicates keep
                // the last; a null list leaves the field unchanged.
                if (currentNode.name.equals("Message")) {
                    mMessage = new Message();
                    mMessage.deserialize(currentNode.list);
                }
            }
        }
    }
}
