/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.binding;

/**
 * Holds the binding configs of the items that a binding serves.
 */
public interface BindingProvider {
}
