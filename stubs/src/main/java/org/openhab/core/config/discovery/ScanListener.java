/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.discovery;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public interface ScanListener {

    void onFinished();

    void onErrorOccurred(Exception exception);
}
