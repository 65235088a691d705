/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.openhab.core.types.State;

/**
 * Binary content (an image) with its MIME type.
 */
public class RawType implements State {

    private final byte[] bytes;
    private final String mimeType;

    public RawType(byte[] bytes, String mimeType) {
        this.bytes = bytes;
        this.mimeType = mimeType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "raw type (" + mimeType + "): " + bytes.length + " bytes";
    }
}
