/*
 * Scans a sub-range of a list of cell readings once, tracking the minimum, the maximum and their
 * one-based positions together with a running sum. It then derives the average from the sum and
 * the number of cells actually scanned.
 */
package org.openhab.binding.bydbatterybox.internal.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Derived statistics of the values within a range of cells, given as zero-based, min-inclusive
 * / max-exclusive indices.
 *
 * @param min minimum value
 * @param minPosition one-based position of the cell with the minimum value
 * @param max maximum value
 * @param maxPosition one-based position of the cell with the maximum value
 * @param sum sum of all values
 * @param average average value, rounded to one decimal place
 */
@NonNullByDefault
public record CellStatistics(int min, int minPosition, int max, int maxPosition, long sum,
        BigDecimal average) {

    /**
     * For example, a maximum of 3301 and a minimum of 3300 give a spread of 1.
     */
    public int spread() {
        return max - min;
    }

    /**
     * Derives the statistics of the values within the given indices range.
     *
     * @param values cell readings, at index i holding the cell with one-based number i + 1
     * @return statistics of the cells from 'from' (inclusive) to min('to', values.size()) (exclusive),
     *         or null if there are no cells in the given range
     */
    public static @Nullable CellStatistics of(List<Integer> values, int from, int to) {
        // only cells actually present in the list are used
        final int end = Math.min(to, values.size());
        // An empty range gives null; for example, from 16 with only 10 values makes end 10, so
        // nothing is scanned.
        if (from >= end) {
            return null;
        }

        // Sentinels ensure that the first value scanned replaces both the minimum and the maximum.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int minPosition = 0;
        int maxPosition = 0;
        // A long sum cannot overflow for any realistic number of int values.
        long sum = 0;

        for (int cell = from; cell < end; cell++) {
            final int value = values.get(cell);
            sum += value;
            // Strict comparisons keep the first position when values tie.
            if (value < min) {
                min = value;
                minPosition = cell + 1;
            }
            if (value > max) {
                max = value;
                maxPosition = cell + 1;
            }
        }

        // Example: values 3300, 3301 and 3301 over 0 to 3 give a sum of 9902, and 9902 / 3 =
        // 3300.666… rounds HALF_UP to 3300.7; the minimum is at position 1 and the maximum at
        // position 2.
        final BigDecimal average = BigDecimal.valueOf(sum) //
                .divide(BigDecimal.valueOf(end - from), 1, RoundingMode.HALF_UP);

        return new CellStatistics(min, minPosition, max, maxPosition, sum, average);
    }
}
