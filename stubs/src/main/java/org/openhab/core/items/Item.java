/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.items;

public interface Item {

    String getName();
}
