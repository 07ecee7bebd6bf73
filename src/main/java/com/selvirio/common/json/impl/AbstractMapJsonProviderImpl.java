/*
 * Partial MapJsonProvider that routes string and stream input to the Reader overload, which
 * subclasses implement.
 */
package com.selvirio.common.json.impl;

import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Map;

public abstract class AbstractMapJsonProviderImpl extends AbstractLoggingObject implements MapJsonProvider {


    @Override
    public Map<String, ?> toMap(String jsonString)  {
        try {
            return toMap(new StringReader(jsonString));
        } catch (IOException e) {
            // The checked exception can only come from toMap(Reader), and is rewrapped because
            // this overload declares none.
            throw new RuntimeException("Failed to parse JSON string",e);
        }
    }

    @Override
    public Map<String,?> toMap(InputStream jsonStringStream) throws IOException {
        // Decodes bytes as UTF-8 rather than the platform default charset.
        return toMap(new InputStreamReader(jsonStringStream,"UTF-8"));
    }


}
