/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.i18n;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The locale the host is set to (the system's).
 */
@NonNullByDefault
public interface LocaleProvider {

    Locale getLocale();
}
