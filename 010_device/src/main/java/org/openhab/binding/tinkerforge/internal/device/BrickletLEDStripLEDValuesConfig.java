/*
 * Declares no fields, so any configuration mapped onto it carries no settings.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickletLEDStripLEDValuesConfig {

}
