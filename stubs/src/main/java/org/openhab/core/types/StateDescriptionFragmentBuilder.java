/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/** Builds a state description, from nothing or from an earlier one. */
public class StateDescriptionFragmentBuilder {

    private boolean readOnly;
    private List<StateOption> options = List.of();
    private @Nullable BigDecimal minimum;
    private @Nullable BigDecimal maximum;

    public static StateDescriptionFragmentBuilder create() {
        return new StateDescriptionFragmentBuilder();
    }

    /**
     * Copies the read-only flag, options and bounds; openHAB's builder also carries over the
     * original's step and pattern, which this StateDescription does not hold.
     */
    public static StateDescriptionFragmentBuilder create(StateDescription original) {
        StateDescriptionFragmentBuilder builder = new StateDescriptionFragmentBuilder();
        builder.readOnly = original.isReadOnly();
        builder.options = original.getOptions();
        builder.minimum = original.getMinimum();
        builder.maximum = original.getMaximum();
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

    public StateDescriptionFragmentBuilder withMinimum(BigDecimal minimum) {
        this.minimum = minimum;
        return this;
    }

    public StateDescriptionFragmentBuilder withMaximum(BigDecimal maximum) {
        this.maximum = maximum;
        return this;
    }

    /** Step and pattern only matter to a user interface: taken and not kept. */
    public StateDescriptionFragmentBuilder withStep(BigDecimal step) {
        return this;
    }

    public StateDescriptionFragmentBuilder withPattern(String pattern) {
        return this;
    }

    public StateDescriptionFragment build() {
        return new StateDescriptionFragment(new StateDescription(readOnly, options, minimum, maximum));
    }
}
