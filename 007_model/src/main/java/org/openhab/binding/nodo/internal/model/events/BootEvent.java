package org.openhab.binding.nodo.internal.model.events;

import org.openhab.core.library.types.OnOffType;
import org.openhab.core.types.State;

/**
 * Sent <u> from </u> the Nodo device when powered on 
 *
 */
public class BootEvent extends NodoEvent {

	public BootEvent(String unit) {
		super(unit);
	}

	@Override
	public String toString() {
		return "BootEvent [getId()=" + getId() + "]";
	}

	/**
	 * Always ON: a boot carries no value and only signals the device came up.
	 */
	@Override
	public State getState() {
		return OnOffType.ON;
	}
}
