/*
 * Contract for converting JSON text from a string, byte stream or reader into objects of type T,
 * and back.
 */
package com.selvirio.common.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface JsonProvider<T> {
    T toObject(String jsonString) ;
    T toObject(InputStream jsonStringStream) throws  IOException;
    T toObject(Reader inputStreamReader) throws  IOException;

    String toJsonString(T object);
    /**
     * Restricts output when exposedOnly is true; implementations decide what is kept.
     */
    String toJsonString(T object, boolean exposedOnly);
}
