/*
 * Groups the exception types of the tracking module as inner classes.
 */
package com.obrovio.core.exceptions;

/**
 * Errors of the tracking (fleet) module
 */
public class TrackingErrors {

	public TrackingErrors() {
	}

	/**
	 * These are inner, non-static classes, so each needs an enclosing instance, e.g. new
	 * TrackingErrors().new VehicleNotFoundException().
	 */
	public class VehicleNotFoundException extends Exception {
		public VehicleNotFoundException() {
		}
	}

	public class VehicleStateNotFoundException extends Exception {
		public VehicleStateNotFoundException() {
		}
	}

	public class VehicleAlarmNotFoundException extends Exception {
		public VehicleAlarmNotFoundException() {
		}
	}
}
