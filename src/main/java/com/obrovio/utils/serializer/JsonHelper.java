package com.obrovio.utils.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON (de)serialisation of objects through Gson
 */
public class JsonHelper {

	public static String toJson(Object obj) {
		return new Gson().toJson(obj);
	}

	/**
	 * A null text gives null.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}

	/**
	 * For generic types, e.g. a TypeToken's getType().
	 */
	public static <T> T fromJson(String json, Type type) {
		return new Gson().fromJson(json, type);
	}

	/**
	 * Values of the adapter's type are read by the adapter instead of by Gson.
	 */
	public static <T> T fromJson(String json, Class<T> clazz, JsonTypeAdapter typeAdapter) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(typeAdapter.getType(), typeAdapter.getAdapter())
				.create();
		return gson.fromJson(json, clazz);
	}

	/**
	 * A Gson adapter (JsonDeserializer, JsonSerializer, TypeAdapter...) and the type it handles
	 */
	public static class JsonTypeAdapter {
		private Type mType;
		private Object mAdapter;

		public JsonTypeAdapter(Type type, Object adapter) {
			mType = type;
			mAdapter = adapter;
		}

		public Type getType() {
			return mType;
		}

		public Object getAdapter() {
			return mAdapter;
		}
	}
}
