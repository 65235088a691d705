/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.thing;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.binding.BridgeHandler;

@NonNullByDefault
public interface Bridge extends Thing {

    List<Thing> getThings();

    @Override
    @Nullable
    BridgeHandler getHandler();
}
