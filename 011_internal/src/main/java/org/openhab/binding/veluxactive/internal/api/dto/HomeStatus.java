/*
 * Holds one home's live state together with its error list, and offers lookups by module id that
 * tolerate a missing home, missing lists and null entries.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Live values and per-module errors for one home.
 */
@NonNullByDefault
public class HomeStatus {
    public @Nullable Home home;
    public @Nullable List<@Nullable ModuleError> errors;

    /**
     * Linear scan that returns the first module whose id equals moduleId, or null. Calling equals
     * on moduleId keeps modules with a null id from throwing.
     */
    public @Nullable Module module(String moduleId) {
        Home home = this.home;
        List<@Nullable Module> modules = home == null ? null : home.modules;
        if (modules != null) {
            for (Module module : modules) {
                if (module != null && moduleId.equals(module.id)) {
                    return module;
                }
            }
        }
        return null;
    }

    /**
     * Returns the error for the module, or else the last error without a module id.
     */
    public @Nullable ModuleError error(String moduleId) {
        List<@Nullable ModuleError> results = errors;
        // Example: for errors [{id:null,code:1}, {id:"a"}, {id:null,code:2}], a search for "b"
        // returns code 2. A search for "a" returns {id:"a"} as soon as it is reached.
        ModuleError global = null;
        if (results != null) {
            for (ModuleError error : results) {
                if (error == null) {
                    continue;
                }
                if (moduleId.equals(error.id)) {
                    return error;
                }
                if (error.id == null) {
                    global = error;
                }
            }
        }
        return global;
    }
}
