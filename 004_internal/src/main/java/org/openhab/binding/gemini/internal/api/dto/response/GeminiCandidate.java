package org.openhab.binding.gemini.internal.api.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.gemini.internal.api.dto.GeminiContent;

/**
 * The {@link GeminiCandidate} class represents a single generated candidate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiCandidate(@Nullable GeminiContent content, @Nullable String finishReason) {
}
