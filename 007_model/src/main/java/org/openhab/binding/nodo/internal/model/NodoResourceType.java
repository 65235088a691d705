/*
 * Names the four kinds of resource the model distinguishes.
 */
package org.openhab.binding.nodo.internal.model;

public enum NodoResourceType {
	ACTIVITY,
	KAKU_SWITCH,
	NEW_KAKU_SWITCH,
	VARIABLE
}
