/*
 * Resource subtype that adds nothing to the base and has no id setter.
 */
package org.openhab.binding.nodo.internal.model;

public class NewKaKuSwitch extends NodoResource{
}
