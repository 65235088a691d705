/*
 * Lists the LED strip's rule actions so scripts can call them through this interface. The getters
 * answer with maps of named values instead of library result objects, and the setters take an
 * index, a length and one short array per colour channel.
 */
package org.openhab.binding.tinkerforge.internal.device;

import com.tinkerforge.TinkerforgeException;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The rule actions of the LED Strip Bricklet, so that scripts reach them through a proxy where the actions class
 * comes from another class loader.
 */
@NonNullByDefault
public interface IBrickletLEDStripActions {
    /**
     * Each method declares TinkerforgeException, so a failing device call reaches the calling
     * script instead of being swallowed.
     */
    void brickletLEDStripSetRGBValues(int index, short length, short[] r, short[] g, short[] b)
            throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetRGBValues(int index, short length) throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetFrameDuration() throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetSupplyVoltage() throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetClockFrequency() throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetChipType() throws TinkerforgeException;

    /**
     * Same as brickletLEDStripSetRGBValues with a fourth array, w.
     */
    void brickletLEDStripSetRGBWValues(int index, short length, short[] r, short[] g, short[] b, short[] w)
            throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetRGBWValues(int index, short length) throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetChannelMapping() throws TinkerforgeException;

    Map<String, Object> brickletLEDStripGetIdentity() throws TinkerforgeException;
}
