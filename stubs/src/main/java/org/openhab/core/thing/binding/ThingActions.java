/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing.binding;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A handler service whose rule actions (methods marked RuleAction) rules and the host's "action" verb call.
 */
@NonNullByDefault
public interface ThingActions extends ThingHandlerService {
}
