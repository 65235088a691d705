package org.openhab.binding.nodo.internal.model.events;

import org.openhab.core.types.State;

/**
 * An event sent from a Nodo unit; the subclasses tell what it carries.
 */
public abstract class NodoEvent {

	/**
	 * The unit (or variable) the event names; it is both its id and its unit.
	 */
	private final String unit;

	public NodoEvent(String unit) {
		this.unit = unit;
	}

	public String getId() {
		return unit;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * The state the event gives to an item.
	 */
	public abstract State getState();
}
