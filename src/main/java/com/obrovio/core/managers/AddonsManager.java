package com.obrovio.core.managers;

import com.obrovio.core.data.Addon;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Aplicaciones externas (add-ons) que la plataforma ofrece descargar. El registro llega con los
 * recursos de plataforma como Path.getDataDir() + "addons.xml":
 * <Addons><Addon><Name>CamScanner</Name><Url>http://.../app.apk</Url></Addon>...</Addons>
 */
public class AddonsManager {

	private static final String ADDONS_FILE = "addons.xml";

	/**
	 * El add-on con ese nombre, o null si no está registrado (o no hay registro).
	 */
	public static Addon getAddonByName(String name) {
		File file = new File(Path.getDataDir(), ADDONS_FILE);
		if (!file.isFile()) {
			return null;
		}

		ArrayList<SerializedNode> nodes;
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				Serializer serializer = new Serializer();
				serializer.fromXML(is);
				nodes = serializer.getPropertyList();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			AMPLogManager.warn("Add-ons - No se pudo leer " + ADDONS_FILE + ": " + e.getMessage());
			return null;
		}

		if (nodes != null) {
			for (SerializedNode node : nodes) {
				String addonName = null;
				String url = "";
				if (node.list != null) {
					for (SerializedNode field : node.list) {
						if (field.name.equals("Name")) {
							addonName = field.value;
						} else if (field.name.equals("Url")) {
							url = field.value;
						}
					}
				}
				if (name.equals(addonName)) {
					return new Addon(addonName, url);
				}
			}
		}
		return null;
	}
}
