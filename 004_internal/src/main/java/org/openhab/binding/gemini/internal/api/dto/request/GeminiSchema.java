package org.openhab.binding.gemini.internal.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiSchema} class describes the parameters of a function declaration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiSchema(@Nullable String type, @Nullable String description,
        @Nullable Map<String, GeminiSchema> properties, @Nullable List<String> required) {
}
