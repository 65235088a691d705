package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Additional Parameters for the {@link com.tinkerforge.BrickRED} Thing.
 */
@NonNullByDefault
public class BrickREDConfig {
}
