/* Stand-in for the host's API (org.openhab.model): only what the parts call. */
package org.openhab.model.item.binding;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openhab.core.binding.BindingConfig;
import org.openhab.core.binding.BindingProvider;
import org.openhab.core.items.Item;

/**
 * Keeps the binding configs of the items by item name. The host hands each item's config to
 * validateItemType and then to processBindingConfiguration, with the name of the file (context) it came from.
 */
public abstract class AbstractGenericBindingProvider implements BindingProvider {

    protected final Map<String, BindingConfig> bindingConfigs = Collections.synchronizedMap(new HashMap<>());

    /** The items of each context, for the subclasses that keep them. */
    protected final Map<String, Set<Item>> contextMap = Collections.synchronizedMap(new HashMap<>());

    public abstract void validateItemType(Item item, String bindingConfig) throws BindingConfigParseException;

    public abstract void processBindingConfiguration(String context, Item item, String bindingConfig)
            throws BindingConfigParseException;

    protected void addBindingConfig(Item item, BindingConfig config) {
        bindingConfigs.put(item.getName(), config);
    }
}
