package org.openhab.binding.gemini.internal.api.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiModel} class represents a single model available via the Gemini API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiModel(@Nullable String name, @Nullable String version, @Nullable String displayName,
        @Nullable String description, @Nullable List<String> supportedGenerationMethods) {
}
