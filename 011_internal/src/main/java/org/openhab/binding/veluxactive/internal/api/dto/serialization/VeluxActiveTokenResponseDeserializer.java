/*
 * Gson adapter that parses token JSON into the binding's own VeluxActiveTokenResponse and converts
 * it with toStandard into openHAB's AccessTokenResponse.
 */
package org.openhab.binding.veluxactive.internal.api.dto.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.VeluxActiveTokenResponse;
import org.openhab.core.auth.client.oauth2.AccessTokenResponse;

/**
 * Reads a VELUX ACTIVE token response as an openHAB {@link AccessTokenResponse}.
 */
@NonNullByDefault
public final class VeluxActiveTokenResponseDeserializer implements JsonDeserializer<AccessTokenResponse> {
    /**
     * A plain Gson without this adapter parses the binding's token class. It is built once per
     * deserializer instance.
     */
    private final Gson gson = new GsonBuilder().create();

    @Override
    public @Nullable AccessTokenResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            VeluxActiveTokenResponse response = gson.fromJson(json, VeluxActiveTokenResponse.class);
            // A JSON null yields a null response and is passed on as null, not as an error.
            return response == null ? null : response.toStandard();
        } catch (RuntimeException e) {
            // Any RuntimeException, whether from parsing or from toStandard, comes out as a
            // JsonParseException with this fixed message.
            throw new JsonParseException("Invalid VELUX ACTIVE token response");
        }
    }
}
