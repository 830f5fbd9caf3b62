/*
 * Tests DateTime's conversions between the server form yyyy-MM-ddTHH:mm:ss and the app form
 * dd/MM/yyyy HH:mm:ss. The cases cover a dropped offset, a one-digit fraction and input in the
 * wrong form.
 */
package com.obrovio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void serverDateToAppForm() {
		assertEquals("11/02/2014 18:53:47", DateTime.getAMPlusDateTime("2014-02-11T18:53:47"));
		// The offset is not applied: the wall time is kept
		assertEquals("11/02/2014 18:53:47", DateTime.getAMPlusDateTime("2014-02-11T18:53:47+01:00"));
	}

	@Test
	public void shortFractionIsReadAsTenths() {
		// A fraction of ".9" means nine tenths, so it comes out as 900 milliseconds, not 9.
		assertEquals("11/02/2014 18:53:47.900", DateTime.getAMPlusDateTime("2014-02-11T18:53:47.9"));
	}

	@Test
	public void unknownFormGivesEpoch() {
		// Input that is already in the app form is not read as the server form, and comes out as
		// the 1970 epoch date.
		assertEquals("01/01/1970 00:00:00", DateTime.getAMPlusDateTime("11/02/2014 18:53:47"));
	}

	@Test
	public void appDateToServerFormWithoutOffset() {
		assertEquals("2014-02-11T18:53:47", DateTime.getNETDateTime("11/02/2014 18:53:47", false));
	}
}
