/*
 * Tells Gson to read or write only fields carrying the Expose annotation from this project's json
 * package; no class is skipped outright.
 */
package com.selvirio.common.json.impl.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.selvirio.common.json.Expose;

public class ExposedExclusionStrategy implements ExclusionStrategy {
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    public boolean shouldSkipField(FieldAttributes field) {
        return field.getAnnotation(Expose.class) == null;
    }
}
