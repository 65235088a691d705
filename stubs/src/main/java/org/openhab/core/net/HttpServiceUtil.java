/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.net;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.osgi.framework.BundleContext;

@NonNullByDefault
public class HttpServiceUtil {

    /** The port of the host's HTTP service (the framework property org.osgi.service.http.port), or -1. */
    public static int getHttpServicePort(BundleContext bundleContext) {
        String port = bundleContext.getProperty("org.osgi.service.http.port");
        try {
            return port == null ? -1 : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
