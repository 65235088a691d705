/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.io.net.http;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jetty.client.HttpClient;

/**
 * Hands out the host's started Jetty client (standin.Host provides it).
 */
@NonNullByDefault
public interface HttpClientFactory {

    HttpClient getCommonHttpClient();
}
