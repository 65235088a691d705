/*
 * Immutable vehicle entry from the consent list; absent fields are empty strings.
 */
package org.openhab.binding.pleos.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public record PleosVehicle(String vin, String nickname, String name, String type, String sellname) {
}
