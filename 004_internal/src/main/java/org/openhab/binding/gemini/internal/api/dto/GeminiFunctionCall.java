package org.openhab.binding.gemini.internal.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link GeminiFunctionCall} class is returned by the model when it wants
 * to execute a function.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NonNullByDefault
public record GeminiFunctionCall(@Nullable String name, @Nullable Map<String, Object> args, @Nullable String id) {
}
