/*
 * Carries a data string, plus a fechaHora string set only through the constructor or setter, for
 * the project's Serializer. serialize writes mData as the "data" property, and deserialize reads
 * it back from the node of the same name.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class GetDataBlobFieldResponse implements ISerializable {

    String mFechaHora;
    String mData;


    public GetDataBlobFieldResponse(){
    }

    public GetDataBlobFieldResponse(String fechaHora,String data){
        this.mFechaHora = fechaHora;
        this.mData = data;
    }

    public String getFechaHora() {
        return mFechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.mFechaHora = fechaHora;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "GetDataBlobFieldResponse" : "");
        serializer.addProperty("data", mData);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> list) {
        if (list != null)
        {
            for (Serializer.SerializedNode currentNode : list) {
                // Only "data" is matched and other names are ignored; a repeated "data" node keeps
                // the last value, and a node with a null name throws NullPointerException.
                if (currentNode.name.equals("data")) {
                    mData = currentNode.value;
                }
            }
        }
    }
}
