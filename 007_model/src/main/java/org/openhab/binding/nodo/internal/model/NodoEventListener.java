/*
 * Single-method callback through which an implementer is handed a NodoEvent.
 */
package org.openhab.binding.nodo.internal.model;

import org.openhab.binding.nodo.internal.model.events.NodoEvent;

public interface NodoEventListener {

	void eventReceived(NodoEvent event);

}
