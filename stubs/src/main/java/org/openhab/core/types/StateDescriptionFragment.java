/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

/** What a state description builder makes. */
public class StateDescriptionFragment {

    private final StateDescription description;

    StateDescriptionFragment(StateDescription description) {
        this.description = description;
    }

    public StateDescription toStateDescription() {
        return description;
    }
}
