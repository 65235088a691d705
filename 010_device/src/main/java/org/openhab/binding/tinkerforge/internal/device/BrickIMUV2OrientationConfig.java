/*
 * Empty class with no configuration fields to set or read.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class BrickIMUV2OrientationConfig {
}
