/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.items;

import org.openhab.core.items.Item;

public class StringItem implements Item {

    private final String name;

    public StringItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
