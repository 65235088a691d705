/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core;

/**
 * The host's version and its configuration folder, which the run sets with {@code -Dstandin.conf=<folder>}
 * (else {@code conf} in the working directory).
 */
public class OpenHAB {

    /** The version of this build, as pom.xml gives it. */
    private static final String VERSION = "1.0.0-SNAPSHOT";

    public static String getVersion() {
        return VERSION;
    }

    public static String buildString() {
        return VERSION.endsWith("-SNAPSHOT") ? "Snapshot Build" : "Release Build";
    }

    public static String getConfigFolder() {
        return System.getProperty("standin.conf", "conf");
    }
}
