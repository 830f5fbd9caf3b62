package com.obrovio.data.services;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Clase que representa la información que se encarga de los permisos para una policy
 *
 */
public class PolicyInfo extends Serializable {

	/**
	 * Identificador de la policy
	 */
	Identifier mId;
	/**
	 * Tipo de permiso, {@link PermissionType}
	 */
	String mPermiss;

	/**
	 * Constructor de la classe
	 */
	public PolicyInfo() {

	}

	/**
	 * Constructor de la classe
	 * @param pId Identificador de la policy
	 * @param pPermiss Tipo de permiso, {@link PermissionType}
	 */
	public PolicyInfo(Identifier pId, String pPermiss) {
		this.mId = pId;
		this.mPermiss = pPermiss;
	}

	/**
	 * Metodo que obtiene el identificador de la policy
	 * @return identificador de la policy
	 */
	public Identifier getId() {
		return mId;
	}

	/**
	 * Metodo que asigna el identificador de la policy
	 * @param pId Identificador de la policy
	 */
	public void setId(Identifier pId) {
		mId = pId;
	}

	/**
	 * Metodo que obtiene el tipo de permiso
	 * @return Tipo de permiso, {@link PermissionType}
	 */
	public String getPermiss() {
		return mPermiss;
	}

	/**
	 * Metodo que asigna el tipo de permiso
	 * @param pPermiss Tipo de permiso, {@link PermissionType}
	 */
	public void setPermiss(String pPermiss) {
		this.mPermiss = pPermiss;
	}


	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "PolicyInfo" : "");
		super.serialize(ser, named);

		ser.addProperty("Id", null);
		if (mId != null) {
			mId.serialize(ser, false);
		}

		ser.addProperty("Permiss", mPermiss);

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
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Permiss")) {
					mPermiss = node.value;
				}
			}
		}
	}

	public class PermissionType{
		public static final String ReadWrite = "ReadWrite";
		public static final String Read = "Read";
		public static final String Forbidden = "Forbidden";
	}
}
