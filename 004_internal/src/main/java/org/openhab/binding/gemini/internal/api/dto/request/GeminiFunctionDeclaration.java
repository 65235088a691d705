package org.openhab.binding.gemini.internal.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiFunctionDeclaration} class represents a single function available to the model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiFunctionDeclaration(@Nullable String name, @Nullable String description,
        @Nullable GeminiSchema parameters) {
}
