package org.openhab.binding.appletv.internal;

/**
 * The device's identifier and the credentials of each protocol, as pairing gave them.
 */
public class AppleTVThingConfiguration {

    public String identifier = "";
    public String companionCredentials;
    public String airplayCredentials;
    public String raopCredentials;
    public String mrpCredentials;

    @Override
    public String toString() {
        return "AppleTVThingConfiguration{identifier='" + identifier + "'}";
    }
}
