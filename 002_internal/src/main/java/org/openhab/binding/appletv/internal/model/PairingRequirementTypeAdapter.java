/*
 * Gson adapter for PairingRequirement, paired with its enum: writes the constant's name or JSON
 * null, and maps a read string through PairingRequirement.of.
 */
package org.openhab.binding.appletv.internal.model;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Reads a pairing requirement by its name in any letter case.
 */
public class PairingRequirementTypeAdapter extends TypeAdapter<PairingRequirement> {

    @Override
    public void write(JsonWriter out, PairingRequirement value) throws IOException {
        out.value(value == null ? null : value.name());
    }

    @Override
    public PairingRequirement read(JsonReader in) throws IOException {
        // Consumes the JSON null so reading continues after it; the test expects null back for
        // "pairing":null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return PairingRequirement.of(in.nextString());
    }
}
