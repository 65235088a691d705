package org.openhab.binding.gemini.internal.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.gemini.internal.api.dto.GeminiContent;

/**
 * The {@link GeminiGenerateContentRequest} class is the body of a generate-content call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiGenerateContentRequest(List<GeminiContent> contents, GeminiGenerationConfig generationConfig) {
}
