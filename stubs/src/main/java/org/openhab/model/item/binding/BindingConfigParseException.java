/* Stand-in for the host's API (org.openhab.model): only what the parts call. */
package org.openhab.model.item.binding;

public class BindingConfigParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BindingConfigParseException(String message) {
        super(message);
    }
}
