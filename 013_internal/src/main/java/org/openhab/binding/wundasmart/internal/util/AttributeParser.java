package org.openhab.binding.wundasmart.internal.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The {@link AttributeParser} walks the name="value" attributes of one element, e.g. the part of
 * "<dev id="1" type="ROOM"/>" between "<dev " and "/>". Values are handed out as they stand, without
 * decoding.
 */
@NonNullByDefault
public class AttributeParser {
    protected final String content;
    protected final int endIndex;

    /**
     * Bounds of the current name and value in content. nameBegin reaches endIndex once every pair
     * has been walked.
     */
    protected int nameBegin, nameEnd, valueBegin, valueEnd;

    public AttributeParser(String content, int beginIndex, int endIndex) {
        this.content = content;
        this.endIndex = endIndex;
        find(beginIndex);
    }

    /**
     * Finds the pair that starts at or after index: leading blanks are skipped and the value runs
     * between the quotes after '='.
     */
    protected void find(int index) {
        while (index < endIndex && Character.isWhitespace(content.charAt(index))) {
            ++index;
        }
        nameBegin = Math.min(index, endIndex);
        nameEnd = bounded(content.indexOf('=', index));
        valueBegin = Math.min(nameEnd + 2, endIndex);
        valueEnd = bounded(content.indexOf('"', valueBegin));
    }

    /**
     * A position that was not found, or lies past the end, becomes the end.
     */
    protected int bounded(int index) {
        return index < 0 || index > endIndex ? endIndex : index;
    }

    public boolean hasNext() {
        return nameBegin < endIndex;
    }

    public void next() {
        find(valueEnd + 1);
    }

    public String getName() {
        return content.substring(nameBegin, nameEnd);
    }

    public String getValue() {
        return content.substring(valueBegin, valueEnd);
    }

    public boolean nameEquals(String name) {
        return nameEnd - nameBegin == name.length() && content.startsWith(name, nameBegin);
    }

    /**
     * False for null, so a value can be compared with a map entry that may be missing.
     */
    public boolean valueEquals(@Nullable String value) {
        return value != null && valueEnd - valueBegin == value.length() && content.startsWith(value, valueBegin);
    }
}
