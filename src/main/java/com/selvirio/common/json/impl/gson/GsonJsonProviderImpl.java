/*
 * Typed JSON provider backed by Gson that reads a document into an object of the class given at
 * construction and writes objects back, optionally limited to Expose-annotated fields. Two Gson
 * instances, one per mode, are built lazily from getGsonBuilder and cached for the provider's
 * lifetime. Subclasses can override getGsonBuilder to add settings to both.
 */
package com.selvirio.common.json.impl.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.selvirio.common.json.impl.AbstractJsonProviderImpl;

import java.io.IOException;
import java.io.Reader;

abstract class GsonJsonProviderImpl<T> extends AbstractJsonProviderImpl<T> {
	
	private Gson gson, exposedGson;
	private final Class<T> objType;
	
	public GsonJsonProviderImpl(Class<T> objType) {
		this.objType = objType;
	}
	
	protected GsonBuilder getGsonBuilder(boolean exposedOnly) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Creating default GsonBuilder");
		}
		GsonBuilder gb = new GsonBuilder();
		if (exposedOnly)
			gb.setExclusionStrategies(new ExposedExclusionStrategy());

		return gb;
	}

	/**
	 * Synchronized so that concurrent first calls do not build a mode's instance twice; later
	 * calls just return the cached one.
	 */
	private synchronized Gson getGson(boolean exposedOnly) {
		if (!exposedOnly && this.gson == null) {
			if (getLog().isTraceEnabled())
				getLog().trace("Initializing standard Gson object");
			this.gson = getGsonBuilder(exposedOnly).create();
		} else if (exposedOnly && this.exposedGson == null) {
			if (getLog().isTraceEnabled()) 
				getLog().trace("Initializing exposed-only Gson object");
			this.exposedGson = getGsonBuilder(exposedOnly).create();			
		}
		return (exposedOnly ? exposedGson : gson);
	}
	
	public T toObject(Reader is) throws IOException {
		JsonReader jr = null;
		try {
			jr = new JsonReader(is);
			// Lenient mode accepts input that strict JSON rejects, such as unquoted names or
			// single-quoted strings.
			jr.setLenient(true);
			return getGson(false).fromJson(jr, objType);
		} finally {
			if (jr != null) jr.close();
		}
	}
	
	public String toJsonString(T object, boolean exposedOnly) {
		return getGson(exposedOnly).toJson(object);
	}
}
