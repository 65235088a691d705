/*
 * Checked exception that the account handler's request path raises when the cloud service answers
 * with HTTP 401.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

public class KumoCloudAuthenticationException extends Exception {

    public KumoCloudAuthenticationException(final Exception e) {
        super(e);
    }

    public KumoCloudAuthenticationException(final String string) {
        super(string);
    }

}
