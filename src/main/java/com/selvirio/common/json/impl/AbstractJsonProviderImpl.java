/*
 * Partial JsonProvider that routes every input form to the Reader overload and the one-argument
 * serializer to the two-argument one, so subclasses supply only those two.
 */
package com.selvirio.common.json.impl;

import com.selvirio.common.json.JsonProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public abstract class AbstractJsonProviderImpl<T> extends AbstractLoggingObject implements JsonProvider<T> {



    @Override
    public String toJsonString(T object) {
        // Defaults to exposedOnly false.
        return toJsonString(object,false);
    }


    @Override
    public T toObject(String jsonString)  {
        try {
            return toObject(new StringReader(jsonString));
        } catch ( IOException e) {
           // Rewrapped as unchecked because the string overload declares no IOException.
           throw new RuntimeException("Failed to parse JSON string",e);
        }
    }


    @Override
    public T toObject(InputStream jsonStringStream) throws IOException {
        // Decodes bytes as UTF-8 rather than the platform default charset.
        return toObject(new InputStreamReader(jsonStringStream,"UTF-8"));
    }

}
