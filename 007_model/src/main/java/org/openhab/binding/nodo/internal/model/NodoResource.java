/*
 * Base resource holding an id that stays null until a subclass assigns it.
 */
package org.openhab.binding.nodo.internal.model;

public abstract class NodoResource {
	
	protected String id;
	
	public String getId() {
		return id;
	}
	
}
