/*
 * Entry point for Gson-backed providers: every caller shares one map provider, while each typed
 * request gets a new provider, made as an anonymous subclass because GsonJsonProviderImpl is
 * abstract.
 */
package com.selvirio.common.json.impl.gson;

import com.selvirio.common.json.JsonProvider;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

public class GsonJsonProviderImplFactory extends AbstractLoggingObject {
	
	private MapJsonProvider gsonMapProvider = new GsonMapJsonProviderImpl();
	
	public MapJsonProvider getMapJsonProvider() {
		return gsonMapProvider;
	}
	
	public <T> JsonProvider<T> createJsonProvider(Class<T> objClass) {
		return new GsonJsonProviderImpl<T>(objClass) {};
	}
	
}
