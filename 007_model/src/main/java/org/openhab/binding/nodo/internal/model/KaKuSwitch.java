/*
 * Resource whose id, unlike in the base class, can be assigned after construction.
 */
package org.openhab.binding.nodo.internal.model;

public class KaKuSwitch extends NodoResource {
	
	public void setId(String id) {
		this.id = id;
	}
}
