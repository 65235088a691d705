package org.openhab.binding.gemini.internal.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The {@link GeminiGenerationConfig} class holds the sampling settings of a generate-content request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiGenerationConfig(double temperature, double topP, int maxOutputTokens) {
}
