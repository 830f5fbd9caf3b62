package com.obrovio.webservice.responses.fault;

import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * SOAP 1.1 Fault: faultcode, faultstring and detail
 */
public class Fault {

    String mFaultCode;
    String mFaultString;
    Serializer.SerializedNode mDetail;

    public Fault() {
    }

    public Fault(String faultCode, String faultString, Serializer.SerializedNode detail) {
        this.mFaultCode = faultCode;
        this.mFaultString = faultString;
        this.mDetail = detail;
    }

    public String getFaultCode() {
        return mFaultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    /**
     * The &lt;detail&gt; node: its list holds the children, its value the text when there are none
     */
    public Serializer.SerializedNode getDetail() {
        return mDetail;
    }

    /**
     * Reads the children of &lt;Fault&gt;
     */
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null) {
            for (Serializer.SerializedNode node : list) {
                if (node.name.equals("faultcode")) {
                    mFaultCode = node.value;
                } else if (node.name.equals("faultstring")) {
                    mFaultString = node.value;
                } else if (node.name.equals("detail")) {
                    mDetail = node;
                }
            }
        }
    }
}
