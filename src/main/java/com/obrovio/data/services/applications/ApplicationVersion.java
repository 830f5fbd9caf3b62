/*
 * Holds one application version: its ids, name, icon text, layout, data schema, event bindings and
 * data binding text. serialize writes each field as a property in a fixed order. A child object
 * goes under an empty property, written with named false. deserialize walks the nodes by name and
 * builds a fresh child from each node's sub-list, so the two methods must use the same property
 * names, but the order does not matter on read. A field whose property is missing from the input
 * stays null.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Version de una aplicacion: identificadores, nombre, icono (base64), layout, esquema de datos
 * y enlaces de acciones (eventos) y de datos. Tambien se guarda con Gson (ApplicationStateManager).
 */
public class ApplicationVersion extends Serializable {

	/**
	 * The two ids and the name have getters but no setters; they are filled only by deserialize or
	 * by whatever builds the object outside this class.
	 */
	Identifier mIdApplication;
	Identifier mIdApplicationVersion;
	String mName;
	String mIcon;
	AppLayout mLayout;
	SchemaVersion mSchemaVersion;
	ArrayList<ActionEvent> mActionBinding;
	String mDataBinding;

	public ApplicationVersion() {

	}

	public Identifier getIdApplication() {
		return mIdApplication;
	}

	public Identifier getIdApplicationVersion() {
		return mIdApplicationVersion;
	}

	public String getName() {
		return mName;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String pIcon) {
		this.mIcon = pIcon;
	}

	public AppLayout getLayout() {
		return mLayout;
	}

	public void setLayout(AppLayout pLayout) {
		this.mLayout = pLayout;
	}

	public SchemaVersion getSchemaVersion() {
		return mSchemaVersion;
	}

	public void setSchemaVersion(SchemaVersion pSchemaVersion) {
		this.mSchemaVersion = pSchemaVersion;
	}

	public void setActionBinding(ArrayList<ActionEvent> pActionBinding) {
		this.mActionBinding = pActionBinding;
	}

	public void setDataBinding(String pDataBinding) {
		this.mDataBinding = pDataBinding;
	}

	@Override
	public void serialize(Serializer ser, boolean named) {
		// With named true the content is wrapped in its own "ApplicationVersion" element; with
		// named false it goes into the node the caller has already opened.
		ser.initData(named ? "ApplicationVersion" : "");
		super.serialize(ser, named);

		// The empty property is written even when the id is null. The id then writes its content
		// with named false into that property, which is where deserialize finds it again, as
		// node.list.
		ser.addProperty("IdApplication", null);
		if (mIdApplication != null) {
			mIdApplication.serialize(ser, false);
		}

		ser.addProperty("IdApplicationVersion", null);
		if (mIdApplicationVersion != null) {
			mIdApplicationVersion.serialize(ser, false);
		}

		ser.addProperty("Name", mName);
		ser.addProperty("Icon", mIcon);

		ser.addProperty("Layout", null);
		if (mLayout != null) {
			mLayout.serialize(ser, false);
		}

		ser.addProperty("SchemaVersion", null);
		if (mSchemaVersion != null) {
			mSchemaVersion.serialize(ser, false);
		}

		ser.addProperty("ActionBinding", null);
		if (mActionBinding != null) {
			// Each event is written with named true, so it gets its own element; on read the
			// element name is ignored and only each child's list is used.
			for (ActionEvent item : mActionBinding) {
				item.serialize(ser, true);
			}
		}

		ser.addProperty("DataBinding", mDataBinding);

		ser.endData(named);
	}

	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				// Names that match no branch are skipped; if a name appears twice, the later node
				// replaces what the first one set.
				if (node.name.equals("IdApplication")) {
					mIdApplication = new Identifier();
					mIdApplication.deserialize(node.list);
				} else if (node.name.equals("IdApplicationVersion")) {
					mIdApplicationVersion = new Identifier();
					mIdApplicationVersion.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				} else if (node.name.equals("Icon")) {
					mIcon = node.value;
				} else if (node.name.equals("Layout")) {
					mLayout = new AppLayout();
					mLayout.deserialize(node.list);
				} else if (node.name.equals("SchemaVersion")) {
					mSchemaVersion = new SchemaVersion();
					mSchemaVersion.deserialize(node.list);
				} else if (node.name.equals("ActionBinding")) {
					// The list is replaced, not appended to. A present but empty ActionBinding
					// gives an empty list, while a missing one leaves the field null.
					mActionBinding = new ArrayList<ActionEvent>();
					if (node.list != null) {
						for (SerializedNode node2 : node.list) {
							ActionEvent obj = new ActionEvent();
							obj.deserialize(node2.list);
							mActionBinding.add(obj);
						}
					}
				} else if (node.name.equals("DataBinding")) {
					mDataBinding = node.value;
				}
			}
		}
	}
}
