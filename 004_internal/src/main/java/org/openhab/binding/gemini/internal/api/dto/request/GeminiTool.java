package org.openhab.binding.gemini.internal.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiTool} class represents a logical collection of function declarations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiTool(@Nullable List<GeminiFunctionDeclaration> functionDeclarations) {
}
