package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parameter of the operation: a simple param, an object or a list
 */
public class SoapBodyObject extends SoapObj {

	private SoapParam mParam = null;
	private Serializable mObject = null;
	@SuppressWarnings("rawtypes")
	private ArrayList mList = null;
	private String mName;

	public SoapBodyObject(SoapParam param) {
		mParam = param;
	}

	public SoapBodyObject(Serializable obj, String name) {
		mObject = obj;
		mName = name;
	}

	@SuppressWarnings("rawtypes")
	public SoapBodyObject(ArrayList list, String name) {
		mList = list;
		mName = name;
	}

	/**
	 * @param namespace namespace of the list items
	 */
	@SuppressWarnings("rawtypes")
	public SoapBodyObject(ArrayList list, String name, Namespace namespace) {
		mList = list;
		mName = name;
		mNamespace = namespace;
	}

	/**
	 * Appends the parameter's element to the current node
	 * @param serializer
	 */
	public void serialize(Serializer serializer) {
		if (mParam != null) {
			mParam.serialize(serializer);
			return;
		}

		serializer.addProperty(mName, null);
		if (mObject == null && mList == null) {
			serializer.addAttribute("i:nil", "true");
		} else if (mObject != null) {
			// The object's fields go inside the element (its own namespace, if any, is set by it)
			mObject.serialize(serializer, false);
		} else {
			writeNamespace(serializer);
			for (Object item : mList) {
				if (item instanceof ISerializable) {
					// Each item writes its own tag
					((ISerializable) item).serialize(serializer, true);
				} else {
					serializer.initData("");
					serializer.addProperty(getTypeName(item), String.valueOf(item));
					serializer.endData(false);
				}
			}
		}
	}

	/**
	 * Element name of a simple list item, as in the serialization arrays (string, int, long...)
	 */
	private static String getTypeName(Object item) {
		if (item instanceof Integer) {
			return "int";
		}
		return item.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
	}
}
