/*
 * Passes a BootEvent and a VariableEvent to a NodoEventListener lambda that records each event's
 * state. Boot must give ON and the variable a DecimalType of its value. Both getId and getUnit
 * return the string given to the constructor.
 */
package org.openhab.binding.nodo.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openhab.binding.nodo.internal.model.events.BootEvent;
import org.openhab.binding.nodo.internal.model.events.VariableEvent;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.types.State;

class NodoEventListenerTest {

	@Test
	void eventReachesListenerWithItsState() {
		List<State> states = new ArrayList<>();
		NodoEventListener listener = event -> states.add(event.getState());
		BootEvent boot = new BootEvent("3");
		VariableEvent variable = new VariableEvent("5", 21.5);
		listener.eventReceived(boot);
		listener.eventReceived(variable);
		assertEquals(List.of(OnOffType.ON, new DecimalType(21.5)), states);
		assertEquals("3", boot.getId());
		assertEquals("5", variable.getUnit());
	}
}
