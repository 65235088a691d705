/*
 * Describes one protocol endpoint a device offers: its port, whether a password is used, its
 * pairing requirement and whether it is enabled.
 */
package org.openhab.binding.appletv.internal.model;

public class Service {
    String protocol;
    /**
     * Primitive fields default to 0 and false when the JSON omits them, so an absent port reads as
     * 0 rather than null.
     */
    int port;
    boolean password;
    PairingRequirement pairing;
    boolean enabled;

    @Override
    public String toString() {
        return "Service{" +
                "protocol='" + protocol + '\'' +
                ", port=" + port +
                ", password=" + password +
                ", pairing=" + pairing +
                ", enabled=" + enabled +
                '}';
    }

    public String getProtocol() {
        return protocol;
    }

    public int getPort() {
        return port;
    }

    public boolean isPassword() {
        return password;
    }

    public PairingRequirement getPairing() {
        return pairing;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
