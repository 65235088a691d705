package org.openhab.binding.wundasmart.internal.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The {@link Bitset} turns an integer into the numbers of its set bits and back, the least
 * significant bit being 0, so that a bitset can be kept as a multi-value configuration parameter.
 * For example, 5 gives [0, 2].
 */
@NonNullByDefault
public final class Bitset {

    private Bitset() {
    }

    /**
     * The bit numbers are BigDecimal, as configuration numbers are, so type must be BigDecimal or
     * one of its supertypes.
     */
    public static <T> List<T> to(Class<T> type, int bitset) {
        final List<T> bits = new ArrayList<>();
        for (int i = 0; i < Integer.SIZE; ++i) {
            if ((bitset & (1 << i)) != 0) {
                bits.add(type.cast(BigDecimal.valueOf(i)));
            }
        }
        return bits;
    }

    /**
     * The inverse of to; the bit numbers may be numbers or their text.
     */
    public static int from(List<?> bits) {
        int bitset = 0;
        for (Object bit : bits) {
            bitset |= 1 << new BigDecimal(bit.toString()).intValueExact();
        }
        return bitset;
    }
}
