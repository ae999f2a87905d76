// Stand-in for the repackaged Gson that MDGsonUtil imports: hands each call on to Google's Gson.
package com.mdlife.source.gson.com.google.gson;

import java.lang.reflect.Type;

public class Gson {
	private final com.google.gson.Gson gson;

	/**
	 * This stub's constructor is package-private and wraps a Google Gson, whereas Gson itself
	 * offers a public no-argument constructor.
	 */
	Gson(com.google.gson.Gson gson) {
		this.gson = gson;
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}
}
