package org.openhab.binding.gemini.internal.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiPart} class represents one part of a turn: a text or a function call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NonNullByDefault
public record GeminiPart(@Nullable String text, @Nullable GeminiFunctionCall functionCall) {
}
