// Stand-in for the repackaged GsonBuilder that MDGsonUtil imports: builds Google's Gson.
package com.mdlife.source.gson.com.google.gson;

public class GsonBuilder {
	/**
	 * This stub offers only create(); Gson's GsonBuilder also has configuration methods such as
	 * setPrettyPrinting.
	 */
	public Gson create() {
		return new Gson(new com.google.gson.GsonBuilder().create());
	}
}
