/*
 * Gives this binding's channels a state description with a minimum and maximum, taken from the
 * channel configuration keys "min" and "max". It returns null for channels of other bindings and
 * for channels that lack either key.
 */
package org.openhab.binding.wundasmart.internal;

import java.math.BigDecimal;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.type.DynamicStateDescriptionProvider;
import org.openhab.core.types.StateDescription;
import org.openhab.core.types.StateDescriptionFragmentBuilder;
import org.osgi.service.component.annotations.Component;

/**
 * The {@link WundaSmartDynamicStateDescriptionProvider} class dynamically extends
 * the binding's channels with min, max state descriptions provided via the configuration of the channel.
 */
@NonNullByDefault
@Component(service = { DynamicStateDescriptionProvider.class, WundaSmartDynamicStateDescriptionProvider.class })
public class WundaSmartDynamicStateDescriptionProvider implements DynamicStateDescriptionProvider {

    @Override
    public @Nullable StateDescription getStateDescription(Channel channel, @Nullable StateDescription original,
            @Nullable Locale locale) {
        // Channels from other bindings are left untouched.
        if (WundaSmartBindingConstants.BINDING_ID.equals(channel.getUID().getBindingId())) {
            final Configuration configuration = channel.getConfiguration();
            final BigDecimal min = (BigDecimal) configuration.get("min");
            if (min != null) {
                final BigDecimal max = (BigDecimal) configuration.get("max");
                // Both bounds must be present. With only one of them, the method falls through to
                // null instead of building a half-filled range.
                if (max != null) {
                    // Starting from the original keeps its other fields and overwrites only min
                    // and max. When there is no original, a blank fragment is built.
                    final StateDescriptionFragmentBuilder builder = original == null
                            ? StateDescriptionFragmentBuilder.create()
                            : StateDescriptionFragmentBuilder.create(original);

                    return builder //
                            .withMinimum(min) //
                            .withMaximum(max) //
                            .build().toStateDescription();
                }
            }
        }
        // Null means this provider contributes nothing for the channel.
        return null;
    }
}
