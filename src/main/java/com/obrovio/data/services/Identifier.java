package com.obrovio.data.services;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * Identificador de un objeto del servidor (aplicacion, version, entidad, campo...)
 * El valor se guarda como texto para que Gson lo lea y escriba igual.
 *
 */
public class Identifier extends Serializable implements Cloneable {

	/**
	 * Valor del identificador (texto decimal)
	 */
	String mValue;

	/**
	 * Constructor de la classe
	 */
	public Identifier() {

	}

	/**
	 * Constructor de la classe
	 * @param pValue Valor del identificador
	 */
	public Identifier(long pValue) {
		this.mValue = String.valueOf(pValue);
	}

	/**
	 * Metodo que obtiene el valor como numero
	 * @return valor del identificador
	 */
	public long getLong() {
		return Long.parseLong(mValue.trim());
	}

	/**
	 * Metodo que obtiene el valor como texto
	 * @return valor del identificador
	 */
	public String getString() {
		return mValue;
	}

	/**
	 * Metodo que obtiene el valor
	 * @return valor del identificador
	 */
	public Object getValue() {
		return mValue;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "Identifier" : "");
		super.serialize(ser, named);

		ser.addProperty("Value", mValue);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Value")) {
					mValue = node.value;
				}
			}
		}
	}

	@Override
	public Identifier clone() throws CloneNotSupportedException {
		return (Identifier) super.clone();
	}
}
