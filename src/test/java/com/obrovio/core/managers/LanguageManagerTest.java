/*
 * Checks language loading from a language.xml written into the language folder. Once the
 * configured language id is set and Global.loadLanguages runs, LanguageManager returns each
 * param's value for its key, and the key itself when no entry exists.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

	@Test
	public void textForKeyAndKeyItselfWhenMissing() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Path.setAppDir(ctx, "Test", true);

		// A language resource as ResourcesManagerNew installs it: <language dir>/<id>/language.xml
		FileUtils.writeStringToFile(new File(Path.getLanguageDir(), "3/language.xml"),
				"<language>\n  <id>3</id>\n  <name>Español</name>\n  <code>es-ES</code>\n"
						+ "  <param key=\"OK\" value=\"Aceptar\"/>\n  <param key=\"Cancel\" value=\"Cancelar\"/>\n</language>",
				"UTF-8");

		// As Init.loadResources: the configured language is loaded through Global
		Global._Config = new Configuration();
		// Id "3" matches both the folder the file was written to and the id inside it.
		Global._Config.setConfigLanguage("3");
		Global.loadLanguages();

		assertEquals("Aceptar", LanguageManager.getText("OK"));
		assertEquals("Cancelar", LanguageManager.getText("Cancel"));
		assertEquals("NoSuchKey", LanguageManager.getText("NoSuchKey"));
	}
}
