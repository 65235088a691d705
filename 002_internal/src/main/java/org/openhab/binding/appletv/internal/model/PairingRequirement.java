/*
 * Lists the pairing requirements a service can report.
 */
package org.openhab.binding.appletv.internal.model;

public enum PairingRequirement {
    Disabled,
    Mandatory,
    NotNeeded,
    Optional,
    Unsupported;

    /**
     * Lowers the input before matching, so "NotNeeded" or "NOTNEEDED" both give NotNeeded; the
     * case labels are lowercase with no separators, so a value like "not_needed" throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    static PairingRequirement of(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        name = name.toLowerCase();
        switch (name) {
            case "disabled":
                return Disabled;
            case "mandatory":
                return Mandatory;
            case "notneeded":
                return NotNeeded;
            case "optional":
                return Optional;
            case "unsupported":
                return Unsupported;
        }
        throw new IllegalArgumentException("No such value " + name + " in enum "
                + PairingRequirement.class.getSimpleName() + ".");
    }
}
