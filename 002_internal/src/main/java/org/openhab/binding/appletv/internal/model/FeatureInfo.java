/*
 * Describes one named feature with its state and free-form options.
 */
package org.openhab.binding.appletv.internal.model;

import java.util.Map;

public class FeatureInfo {
    String name;
    FeatureState state;
    Map<String, Object> options;

    /**
     * Only the Available state counts; a null, Unknown, Unavailable or Unsupported state yields
     * false.
     */
    public boolean isAvailable() {
        if (this.state == FeatureState.Available) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "FeatureInfo{" + "name='" + name + '\'' + ", state=" + state + ", options=" + options + '}';
    }
}
