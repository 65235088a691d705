/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.common;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An identifier made of segments joined by colons, compared by its segments.
 */
@NonNullByDefault
public abstract class AbstractUID {

    public static final String SEPARATOR = ":";

    private final List<String> segments;

    protected AbstractUID(String uid) {
        this(List.of(uid.split(SEPARATOR, -1)));
    }

    protected AbstractUID(List<String> segments) {
        // This stub only checks the segment count and rejects empty segments, unlike openHAB,
        // which also rejects characters other than letters, digits, underscores and hyphens.
        if (segments.size() < getMinimalNumberOfSegments() || segments.stream().anyMatch(String::isEmpty)) {
            throw new IllegalArgumentException("Invalid UID: " + String.join(SEPARATOR, segments));
        }
        this.segments = List.copyOf(segments);
    }

    protected abstract int getMinimalNumberOfSegments();

    protected List<String> getAllSegments() {
        return segments;
    }

    protected String getSegment(int segment) {
        return segments.get(segment);
    }

    public String getAsString() {
        return String.join(SEPARATOR, segments);
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj != null && obj.getClass() == getClass() && segments.equals(((AbstractUID) obj).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }
}
