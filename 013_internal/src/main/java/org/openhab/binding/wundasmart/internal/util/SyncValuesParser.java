package org.openhab.binding.wundasmart.internal.util;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The {@link SyncValuesParser} walks the name=value pairs of one syncvalues.cgi line after its id,
 * e.g. "t=21.5;name=Living+room". Pairs are separated by ';' and values stay URL-encoded as the hub
 * sent them.
 */
@NonNullByDefault
public class SyncValuesParser extends AttributeParser {

    public SyncValuesParser(String content, int beginIndex, int endIndex) {
        super(content, beginIndex, endIndex);
    }

    /**
     * A pair without '=' has an empty value.
     */
    @Override
    protected void find(int index) {
        nameBegin = Math.min(index, endIndex);
        valueEnd = bounded(content.indexOf(';', nameBegin));
        nameEnd = Math.min(bounded(content.indexOf('=', nameBegin)), valueEnd);
        valueBegin = Math.min(nameEnd + 1, valueEnd);
    }
}
