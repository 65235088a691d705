package org.openhab.binding.gemini.internal.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiContent} class represents a single turn in the conversation history.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiContent(@Nullable String role, @Nullable List<GeminiPart> parts) {
}
