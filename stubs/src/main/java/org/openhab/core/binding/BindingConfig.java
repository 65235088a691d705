/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.binding;

/**
 * What a binding provider keeps for one item: the binding's own reading of the item's binding config.
 */
public interface BindingConfig {
}
