/*
 * Lets openHAB rules start and check VELUX gateway pairing. The framework binds a thing handler
 * through setThingHandler, and the two rule actions forward to that gateway handler, or return
 * "UNAVAILABLE" when no gateway handler is bound. The static helpers give scripts the same two
 * actions when they hold only a generic ThingActions object. The action descriptions ask rules to
 * call pair first and then poll pairingStatus.
 */
package org.openhab.binding.veluxactive.internal.action;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveGatewayHandler;
import org.openhab.core.automation.annotation.ActionInput;
import org.openhab.core.automation.annotation.ActionOutput;
import org.openhab.core.automation.annotation.RuleAction;
import org.openhab.core.thing.binding.ThingActions;
import org.openhab.core.thing.binding.ThingActionsScope;
import org.openhab.core.thing.binding.ThingHandler;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * VELUX ACTIVE gateway pairing actions for rules.
 */
@ThingActionsScope(name = "veluxactive")
@NonNullByDefault
@Component(scope = ServiceScope.PROTOTYPE, service = VeluxActivePairingActions.class)
public class VeluxActivePairingActions implements ThingActions {
    /**
     * Holds only gateway handlers, and null otherwise. It is volatile because the framework may
     * set it on a different thread from the one running the actions.
     */
    private volatile @Nullable VeluxActiveGatewayHandler handler;

    @Override
    public @Nullable ThingHandler getThingHandler() {
        return handler;
    }

    @Override
    public void setThingHandler(@Nullable ThingHandler handler) {
        // Any other handler type, or null, clears the field, so the actions then report
        // UNAVAILABLE instead of failing.
        this.handler = handler instanceof VeluxActiveGatewayHandler gateway ? gateway : null;
    }

    @RuleAction(label = "Pair Gateway", description = "Start pairing, then press the gateway button. Use pairingStatus to check progress.")
    @ActionOutput(type = "java.lang.String", label = "Pairing Result")
    public String pair(
            @ActionInput(name = "host", label = "Gateway IP Address", description = "The IP address of this gateway on the local network") String host) {
        // The field is read once into a local, so a concurrent setThingHandler cannot null it
        // between the check and the call.
        VeluxActiveGatewayHandler gateway = handler;
        return gateway == null ? "UNAVAILABLE" : gateway.pair(host);
    }

    @RuleAction(label = "Pairing Status", description = "Read the result of the current gateway pairing attempt.")
    @ActionOutput(type = "java.lang.String", label = "Pairing Status")
    public String pairingStatus() {
        VeluxActiveGatewayHandler gateway = handler;
        return gateway == null ? "UNAVAILABLE" : gateway.pairingStatus();
    }

    /**
     * Static entry point for scripts. Any other ThingActions implementation, or null, fails the
     * instanceof test and throws IllegalArgumentException.
     */
    public static String pair(ThingActions actions, String host) {
        if (actions instanceof VeluxActivePairingActions pairing) {
            return pairing.pair(host);
        }
        throw new IllegalArgumentException("Expected VELUX ACTIVE gateway actions.");
    }

    /**
     * Same dispatch as the static pair helper, with the same exception for a wrong or null actions
     * object.
     */
    public static String pairingStatus(ThingActions actions) {
        if (actions instanceof VeluxActivePairingActions pairing) {
            return pairing.pairingStatus();
        }
        throw new IllegalArgumentException("Expected VELUX ACTIVE gateway actions.");
    }
}
