/*
 * Event pairing an id with a numeric value that is fixed at construction and exposed to the core
 * as a decimal state.
 */
package org.openhab.binding.nodo.internal.model.events;

import org.openhab.core.library.types.DecimalType;
import org.openhab.core.types.State;

public class VariableEvent extends NodoEvent {
	
	private final double value;

	public VariableEvent(String id, double value) {
		super(id);
		this.value = value;
	}

	@Override
	public String toString() {
		return "VariableEvent [value=" + value + ", getId()=" + getId()
				+ ", getUnit()=" + getUnit() + "]";
	}
	
	public double getValue() {
		return value;
	}

	@Override
	public State getState() {
		// Builds a fresh DecimalType on each call, so a value of 21.5 yields a DecimalType of
		// 21.5.
		return new DecimalType(getValue());
	}
}
