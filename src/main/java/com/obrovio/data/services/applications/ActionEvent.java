/*
 * Carries an event name and the ActionMethod it triggers, and moves both to and from the
 * Serializer format. The name is written as an attribute of the event element and the method as a
 * nested property. When reading, the method is accepted either as a single "method" node or as the
 * first child of a "methods" node. In both cases its name comes from that node's "name" attribute.
 */
package com.obrovio.data.services.applications;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionEvent implements ISerializable{
	String mName;
	ActionMethod mMethod;
	
	public ActionEvent() {
		
	}
	
	public ActionEvent(String pName, ActionMethod pMethod) {
		this.mName = pName;
		this.mMethod = pMethod;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String pName) {
		this.mName = pName;
	}

	public ActionMethod getMethod() {
		return mMethod;
	}

	public void setMethod(ActionMethod pMethod) {
		this.mMethod = pMethod;
	}
	
	@Override
	public void serialize(Serializer ser, boolean named) {
		// Implements ISerializable directly, so unlike the Serializable subclasses there is no
		// base-class data to write first.
		ser.initData(named ? "event" : "");
		ser.addAttribute("name", mName);
		
		ser.addProperty("method",null);
		if(mMethod != null){
			mMethod.serialize(ser, false);
		}
		
		ser.endData(named);
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			SerializerAttribute attr = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("name")) {
					mName = node.value;
				} else if (node.name.equals("method")) {
					mMethod = new ActionMethod();
					mMethod.deserialize(node.list);
					
					// recorrer y leer los nombre del metodo
					if(node.attrs != null){
						Iterator<SerializerAttribute> itattr = node.attrs.iterator();
						while(itattr.hasNext())
						{
							attr = itattr.next();
							if(attr.getKey().equals("name")){
								mMethod.setName(attr.getValue());
							}
						}
					}
				}else if (node.name.equals("methods")) {
					mMethod = new ActionMethod();
					
					// Only the first child is read and any further methods are ignored; an empty
					// "methods" node leaves an ActionMethod with nothing set.
					if(node.list != null && node.list.size() > 0){
						SerializedNode node2 = node.list.get(0);
						mMethod.deserialize(node2.list);
						
						// recorrer y leer los nombre del metodo
						if(node2.attrs != null){
							Iterator<SerializerAttribute> itattr = node2.attrs.iterator();
							while(itattr.hasNext())
							{
								attr = itattr.next();
								if(attr.getKey().equals("name")){
									mMethod.setName(attr.getValue());
								}
							}
						}
					}
				}
			}
		}
	}
}
