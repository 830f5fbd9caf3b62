/*
 * Turns JSON text into HashMap<String, String> values or arrays of them, or into a caller-given
 * class. For the class case it registers an adapter for the map type or the map-array type, so
 * those fields are parsed again through JsonHelper. Each generic type is captured with an
 * anonymous TypeToken subclass, because a plain class literal cannot carry type arguments.
 */
package com.obrovio.core.globals;

import com.obrovio.utils.serializer.JsonHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsonDeserializeHelper {

	public static HashMap<String, String> deserializeHashMapStringString(String data) {
		// The anonymous subclass keeps the generic arguments, so the parser builds a map of String
		// to String.
		Type objectType = new TypeToken<HashMap<String, String>>() {
		}.getType();
		return JsonHelper.fromJson(data, objectType);
	}

	public static HashMap<String, String>[] deserializeHashMapArrayStringString(String data) {
		Type objectType = new TypeToken<HashMap<String, String>[]>() {
		}.getType();
		return JsonHelper.fromJson(data, objectType);
	}

	public static Object deserializeObjectWithHashMapStringString(String data, Class<?> clazz) {
		Type objectType = new TypeToken<HashMap<String, String>>() {
		}.getType();

		// Pairs the map type with its deserializer so that fields of exactly this type inside
		// clazz go through HashMapTypeAdapter.
		JsonHelper.JsonTypeAdapter typeAdapter = new JsonHelper.JsonTypeAdapter(
				objectType,
				new HashMapTypeAdapter());

		return JsonHelper.fromJson(data, clazz, typeAdapter);
	}

	public static Object deserializeObjectWithHashMapArrayStringString(String data, Class<?> clazz) {
		Type objectType = new TypeToken<HashMap<String, String>[]>() {
		}.getType();

		JsonHelper.JsonTypeAdapter typeAdapter = new JsonHelper.JsonTypeAdapter(
				objectType,
				new HashMapArrayTypeAdapter());

		return JsonHelper.fromJson(data, clazz, typeAdapter);
	}

	private static class HashMapTypeAdapter implements JsonDeserializer<HashMap<String, String>> {
		@Override
		public HashMap<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			Type objectType = new TypeToken<HashMap<String, String>>() {
			}.getType();
			// The element is written back to JSON text and parsed again as a map; the passed
			// context is not used.
			return JsonHelper.fromJson(json.toString(), objectType);
		}
	}

	private static class HashMapArrayTypeAdapter implements JsonDeserializer<HashMap<String, String>[]> {
		@Override
		public HashMap<String, String>[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			Type objectType = new TypeToken<HashMap<String, String>[]>() {
			}.getType();
			// Same round-trip as the map adapter, producing an array of maps.
			return JsonHelper.fromJson(json.toString(), objectType);
		}
	}
}
