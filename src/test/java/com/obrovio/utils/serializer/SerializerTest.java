/*
 * Tests Serializer in both directions. Objects write themselves into it through serialize, and it
 * renders XML or JSON from that. The reverse path parses text with fromXML or fromJSON and hands
 * getPropertyList to an object's deserialize. Each test checks the exact text or the fields that
 * come back, and also checks escaping, a leading XML comment, root attributes and a nested array.
 */
package com.obrovio.utils.serializer;

import static org.junit.Assert.assertEquals;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.PolicyInfo;
import com.obrovio.data.services.inspector.v2.AppVersionResource;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;

import org.json.JSONObject;
import org.junit.Test;

public class SerializerTest {

	private static PolicyInfo policy() {
		return new PolicyInfo(new Identifier(42), PolicyInfo.PermissionType.Read);
	}

	private static String toXML(PolicyInfo p) {
		Serializer s = new Serializer();
		p.serialize(s, true);
		return s.toXML();
	}

	@Test
	public void policyInfoXmlRoundTrip() {
		String xml = toXML(policy());
		// The Identifier is written as Id with a nested Value, and the enum is written by its
		// name.
		assertEquals("<PolicyInfo><Id><Value>42</Value></Id><Permiss>Read</Permiss></PolicyInfo>", xml);

		Serializer s = new Serializer();
		s.fromXML(xml);
		PolicyInfo back = new PolicyInfo();
		back.deserialize(s.getPropertyList());

		assertEquals(42, back.getId().getLong());
		assertEquals(PolicyInfo.PermissionType.Read, back.getPermiss());
		// Writing the object that was read back must give identical XML, so no field is lost or
		// reordered.
		assertEquals(xml, toXML(back));
	}

	@Test
	public void policyInfoJsonRoundTrip() {
		Serializer s = new Serializer();
		policy().serialize(s, true);
		String json = s.toJSON();
		// In JSON the id 42 is written as the string "42", the same way it is written in XML.
		assertEquals("{\"PolicyInfo\":{\"Id\":{\"Value\":\"42\"},\"Permiss\":\"Read\"}}", json);

		Serializer r = new Serializer();
		r.fromJSON(json);
		PolicyInfo back = new PolicyInfo();
		back.deserialize(r.getPropertyList());

		assertEquals(42, back.getId().getLong());
		assertEquals(PolicyInfo.PermissionType.Read, back.getPermiss());
	}

	@Test
	public void policyInfoKeptAsGsonJson() {
		// As ApplicationStateManager keeps the session's contracts
		PolicyInfo back = JsonHelper.fromJson(JsonHelper.toJson(policy()), PolicyInfo.class);

		assertEquals(42, back.getId().getLong());
		// Comparing the XML of both objects checks that the Gson round trip keeps every field that
		// serialize writes.
		assertEquals(toXML(policy()), toXML(back));
	}

	@Test
	public void outputsEscapeValuesWithoutChangingThem() throws Exception {
		Serializer s = new Serializer();
		s.initData("Note");
		s.addProperty("Text", "a&b \"c\"");
		s.endData(true);

		String xml = s.toXML();
		// The ampersand is escaped in element text but quotes are not. Calling toXML a second time
		// gives the same text, and JSON reads back the raw value, so escaping happens only on
		// output.
		assertEquals("<Note><Text>a&amp;b \"c\"</Text></Note>", xml);
		assertEquals(xml, s.toXML());
		assertEquals("a&b \"c\"", new JSONObject(s.toJSON()).getJSONObject("Note").getString("Text"));
	}

	@Test
	public void xmlWithCommentAndRootAttributesRoundTrip() {
		String xml = "<Config url=\"http://h/?a=1&amp;b=&quot;2&quot;\"><Name>A</Name></Config>";
		Serializer s = new Serializer();
		s.fromXML("<!-- saved by the app -->" + xml);

		assertEquals("A", s.getPropertyList().get(0).value);
		// The leading XML comment is skipped on reading. The root attribute with its entities is
		// written back in the same escaped form.
		assertEquals(xml, s.toXML());
	}

	@Test
	public void resourcesGroupKeepsAppVersionsOnRoundTrip() {
		ResourcesInspectorGroup group = new ResourcesInspectorGroup();
		// An array of one AppVersionResource, with id 7 and a date, must come back as the first
		// element after the XML round trip.
		group.setAppVersionResources(new AppVersionResource[] { new AppVersionResource(7, "2020-01-02T03:04:05") });
		Serializer s = new Serializer();
		group.serialize(s, true);

		Serializer r = new Serializer();
		r.fromXML(s.toXML());
		ResourcesInspectorGroup back = new ResourcesInspectorGroup();
		back.deserialize(r.getPropertyList());

		assertEquals(7, back.getAppVersionResources()[0].getAppVersionId());
		assertEquals("2020-01-02T03:04:05", back.getAppVersionResources()[0].getSynchronizationDate());
	}
}
