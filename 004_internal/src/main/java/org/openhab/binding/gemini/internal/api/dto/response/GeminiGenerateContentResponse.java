package org.openhab.binding.gemini.internal.api.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiGenerateContentResponse} class is the answer of a generate-content call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiGenerateContentResponse(@Nullable List<GeminiCandidate> candidates) {
}
