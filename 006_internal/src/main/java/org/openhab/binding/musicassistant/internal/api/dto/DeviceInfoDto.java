/*
 * A player's maker and model. Each defaults to an empty string when the key is absent, but an
 * explicit JSON null overwrites it.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({})
public class DeviceInfoDto {
    public String model = "";
    public String manufacturer = "";
}
