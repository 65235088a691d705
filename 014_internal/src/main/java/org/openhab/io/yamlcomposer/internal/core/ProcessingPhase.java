/*
 * Groups placeholder classes into fixed, unmodifiable sets, each naming the placeholder types a
 * caller handles in one pass. The class holds only these constants and cannot be instantiated.
 */
package org.openhab.io.yamlcomposer.internal.core;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.io.yamlcomposer.internal.placeholders.IfPlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.IncludePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.InsertPlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.Placeholder;
import org.openhab.io.yamlcomposer.internal.placeholders.RemovePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.ReplacePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.SubstitutionPlaceholder;

/**
 * Defines sets of placeholder processor types that must be executed together
 * to ensure correct interdependent results.
 *
 */
@NonNullByDefault
public class ProcessingPhase {

    public static final Set<Class<? extends Placeholder>> SUBSTITUTION = Set.of(SubstitutionPlaceholder.class);

    public static final Set<Class<? extends Placeholder>> INCLUDES = Set.of(IncludePlaceholder.class);

    /**
     * Removal and replacement placeholders are left out of this set and are grouped in
     * PACKAGE_OVERRIDES instead. Set.of rejects duplicate elements when the class loads, so each
     * class can appear only once per set.
     */
    public static final Set<Class<? extends Placeholder>> STANDARD = Set.of(SubstitutionPlaceholder.class,
            IfPlaceholder.class, IncludePlaceholder.class, InsertPlaceholder.class);

    public static final Set<Class<? extends Placeholder>> PACKAGE_OVERRIDES = Set.of(RemovePlaceholder.class,
            ReplacePlaceholder.class);

    /**
     * The private constructor keeps this a pure constant holder.
     */
    private ProcessingPhase() {
    }
}
