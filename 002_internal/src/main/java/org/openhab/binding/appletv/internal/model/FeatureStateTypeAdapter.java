/*
 * Gson adapter for FeatureState: writes the constant's name, or JSON null, and reads a string back
 * through FeatureState.of.
 */
package org.openhab.binding.appletv.internal.model;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Reads a feature state by its name in any letter case.
 */
public class FeatureStateTypeAdapter extends TypeAdapter<FeatureState> {

    @Override
    public void write(JsonWriter out, FeatureState value) throws IOException {
        out.value(value == null ? null : value.name());
    }

    @Override
    public FeatureState read(JsonReader in) throws IOException {
        // The null token is consumed so the reader moves past it before the null is returned.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return FeatureState.of(in.nextString());
    }
}
