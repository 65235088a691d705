package org.openhab.binding.tinkerforge.internal.device;

/**
 * Marks a device with a co-processor whose firmware is flashed through it.
 */
public interface CoMCUFlashable {
}
