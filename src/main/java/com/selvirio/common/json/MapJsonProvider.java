/*
 * Contract for parsing JSON into a string-keyed map from a string, byte stream or reader.
 */
package com.selvirio.common.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

public interface MapJsonProvider {

    Map<String, ?> toMap(String jsonString) ;
    Map<String, ?> toMap(InputStream jsonStringStream) throws  IOException;
    Map<String, ?> toMap(Reader inputStreamReader) throws  IOException;


}
