package org.openhab.binding.gemini.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The {@link GeminiConfiguration} class contains fields mapping thing configuration parameters.
 *
 */
@NonNullByDefault
public class GeminiConfiguration {

    /**
     * Any parameter missing from the thing configuration keeps these defaults, so the API key
     * starts empty.
     */
    public String apiKey = "";
    public int requestTimeout = 30;
    public String model = "gemini-3.1-flash-lite";
    public double temperature = 1.0;
    public double topP = 1.0;
    public int maxOutputTokens = 2048;
}
