/*
 * Fans an integer from the device out to one on/off channel per bit, and rebuilds the integer when
 * one channel is commanded. Bit i belongs to the i-th stored channel id. The last integer is kept
 * in the bitset field, so fromType changes only the commanded bit and returns the whole mask. It
 * relies on apply having run first to hold the current bits.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.types.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apply a bitset to a group of on/off channels.
 * <p/>
 * This is a mapping from a binary-encoded integer to individual channels. Each bit of the integer is associated with
 * 1 channel, LSB corresponding to the first channel in the list.
 *
 */
@NonNullByDefault
public class DataMapBitsetToChannels extends DataMapper {
    private final Logger logger = LoggerFactory.getLogger(DataMapBitsetToChannels.class);
    public final List<String> channelIds;
    private int bitset = 0;

    public DataMapBitsetToChannels(String dataName, String group, String... channelIds) {
        super(dataName, group);
        this.channelIds = new ArrayList<>(channelIds.length);
        for (String channelId : channelIds) {
            // Ids are stored as group#id to match what ChannelUID.getId returns for channels in a
            // group.
            this.channelIds.add(group + "#" + channelId);
        }
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        try {
            // On bad input the previous bitset is kept and still pushed to every channel.
            bitset = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            logger.warn("{}: unexpected value {} for {}", thingHandler.wsGetThing().getUID(), value, dataName);
        }
        for (int mask = 1, i = 0; i < channelIds.size(); ++i, mask <<= 1) {
            final String channelId = channelIds.get(i);
            // Example: value "5" with three channels sets the first and third ON and the second
            // OFF.
            thingHandler.wsUpdateState(channelId, (bitset & mask) != 0 ? OnOffType.ON : OnOffType.OFF);
        }
        return configuration;
    }

    @Override
    public String fromType(ChannelUID channelUID, Type type) {
        String channelId = channelUID.getId();
        for (int mask = 1, i = 0; i < channelIds.size(); ++i, mask <<= 1) {
            if (channelIds.get(i).equals(channelId)) {
                // The bit is cleared first, so an OFF command or a zero number ends with it unset.
                bitset &= ~mask;

                if (type instanceof OnOffType) {
                    bitset |= type == OnOffType.ON ? mask : 0;
                } else if (type instanceof Number) {
                    // Any non-zero number, such as 0.5, sets the bit. Other types leave it cleared
                    // after the debug log.
                    bitset |= ((Number) type).doubleValue() != 0 ? mask : 0;
                } else {
                    logger.debug("unexpected data {} for {}", type, channelUID);
                }

                return Integer.toString(bitset);
            }
        }

        logger.debug("{} is not part of the {} bitset", channelUID, dataName);
        // A channel outside the list returns the mask unchanged.
        return Integer.toString(bitset);
    }
}
