/*
 * Stand-in for the app's SOAP backend (its maker's server cannot be had): the positions of fleet
 * tracking. wsSGF SendTrackingInfo(T, vehicleUID long, vehicleStateId int, positions) where
 * positions holds one <Position><Latitude/><Longitude/><Accuracy/><Speed/><Date/></Position> per
 * position taken (the app's TrackingService) -> true. Each position is stored in the table
 * "positions" with the vehicle, the state and who sent it. No routes, maps or alarms from them.
 */
package com.obrovio.stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

class Tracking {

	static String sendTrackingInfo(Backend.Session s, Store store, Soap.Request r) throws IOException {
		for (Element position : Soap.children(r.param("positions"), "Position")) {
			Map<String, String> row = new LinkedHashMap<>();
			row.put("vehicleUID", r.text("vehicleUID"));
			row.put("vehicleStateId", r.text("vehicleStateId"));
			row.putAll(Soap.fields(position));
			store.add("positions", Backend.stamp(s, row));
		}
		return "true";
	}
}
