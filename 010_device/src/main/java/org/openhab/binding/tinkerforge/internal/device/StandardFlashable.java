package org.openhab.binding.tinkerforge.internal.device;

/**
 * Marks a device whose firmware is flashed the standard way.
 */
public interface StandardFlashable {
}
