package org.openhab.binding.gemini.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * The {@link GeminiBindingConstants} class defines common constants, which are
 * used across the whole binding.
 *
 */
@NonNullByDefault
public class GeminiBindingConstants {

    private static final String BINDING_ID = "gemini";

    public static final ThingTypeUID THING_TYPE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");

    public static final String CHANNEL_PROMPT = "prompt";
    public static final String CHANNEL_RESPONSE = "response";

    public static final String API_URL = "https://generativelanguage.googleapis.com/v1beta";
}
