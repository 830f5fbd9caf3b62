/*
 * Checks that a warning is written to a log file named after today's date. Also checks that the
 * log listings order the files by the date in their names, newest first, both as File objects and
 * as display names.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrovio.core.globals.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AMPLogManagerTest {

	@Test
	public void writesDailyFileAndListsNewestFirst() throws Exception {
		Path.setAppDir(RuntimeEnvironment.getApplication(), "Test", true);

		AMPLogManager.warn("Prueba de log");

		File today = AMPLogManager.getLogFilesFromNewerToOlder()[0];
		// The expected name is the dd_MM_yyyy pattern plus ".log"; a fixed locale keeps it
		// independent of the device's default locale.
		String todayName = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH).format(new Date()) + ".log";
		assertEquals(todayName, today.getName());
		assertTrue(FileUtils.readFileToString(today, "UTF-8").contains("Prueba de log"));

		// Older days: by date, not by name ("31_12_2019" sorts after "01_02_2020" as text)
		FileUtils.writeStringToFile(new File(today.getParentFile(), "31_12_2019.log"), "x", "UTF-8");
		// Both older files sit next to today's log, so the listing has to merge them with it.
		FileUtils.writeStringToFile(new File(today.getParentFile(), "01_02_2020.log"), "x", "UTF-8");

		String[] expected = {todayName, "01_02_2020.log", "31_12_2019.log"};
		// ConfigActivity pairs the names it shows with the files by position
		assertArrayEquals(expected, AMPLogManager.getLogFileNames());
		// The File listing must match the expected order too, not only the names.
		File[] files = AMPLogManager.getLogFilesFromNewerToOlder();
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], files[i].getName());
	}
}
