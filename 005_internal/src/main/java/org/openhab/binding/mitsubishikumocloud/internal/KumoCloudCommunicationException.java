/*
 * Checked exception for any non-200 response and for interrupted, timed-out or failed HTTP sends
 * to the cloud service.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

public class KumoCloudCommunicationException extends Exception {

    public KumoCloudCommunicationException(final Exception e) {
        super(e);
    }

    public KumoCloudCommunicationException(final String string) {
        super(string);
    }

}
