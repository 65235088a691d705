/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core.status;

import java.util.Arrays;

/** One message about a configuration parameter, as a handler's config-status check reports it. */
public class ConfigStatusMessage {

    public enum Type {
        ERROR
    }

    public final String parameterName;
    public final Type type;
    public final String messageKey;
    public final Object[] arguments;

    private ConfigStatusMessage(Builder builder) {
        this.parameterName = builder.parameterName;
        this.type = builder.type;
        this.messageKey = builder.messageKey;
        this.arguments = builder.arguments;
    }

    @Override
    public String toString() {
        return parameterName + ":" + type + ":" + messageKey + Arrays.toString(arguments);
    }

    public static class Builder {
        private final String parameterName;
        private final Type type;
        private String messageKey = "";
        private Object[] arguments = {};

        private Builder(String parameterName, Type type) {
            this.parameterName = parameterName;
            this.type = type;
        }

        public static Builder error(String parameterName) {
            return new Builder(parameterName, Type.ERROR);
        }

        public Builder withMessageKeySuffix(String suffix) {
            // The suffix is kept as the whole message key here, whereas openHAB's builder prefixes
            // it with "config-status." and the lower-case type, giving a key such as
            // "config-status.error." followed by the suffix.
            this.messageKey = suffix;
            return this;
        }

        public Builder withArguments(Object... arguments) {
            this.arguments = arguments;
            return this;
        }

        public ConfigStatusMessage build() {
            return new ConfigStatusMessage(this);
        }
    }
}
