/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.audio;

/**
 * An audio stream served by the AudioHTTPServer at the path url (relative to the host's HTTP service).
 */
public record StreamServed(String url) {
}
