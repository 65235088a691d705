/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import java.util.List;

/** Builds a state description, from nothing or from an earlier one. */
public class StateDescriptionFragmentBuilder {

    private boolean readOnly;
    private List<StateOption> options = List.of();

    public static StateDescriptionFragmentBuilder create() {
        return new StateDescriptionFragmentBuilder();
    }

    public static StateDescriptionFragmentBuilder create(StateDescription original) {
        StateDescriptionFragmentBuilder builder = new StateDescriptionFragmentBuilder();
        builder.readOnly = original.isReadOnly();
        builder.options = original.getOptions();
        return builder;
    }

    public StateDescriptionFragmentBuilder withReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public StateDescriptionFragmentBuilder withOptions(List<StateOption> options) {
        this.options = options;
        return this;
    }

    public StateDescriptionFragment build() {
        return new StateDescriptionFragment(new StateDescription(readOnly, options));
    }
}
