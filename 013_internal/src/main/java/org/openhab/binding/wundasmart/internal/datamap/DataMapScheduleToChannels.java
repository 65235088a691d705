/*
 * Splits one hex string from the device into 48-character strings, one per channel. Each character
 * is a 2-bit time slot drawn from "-+*#". apply reads the hex two digits at a time, 12 bytes per
 * channel. fromType re-encodes only the commanded channel's 24 hex digits and splices them into
 * the schedule kept from the last apply, so apply must run before any command.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.library.types.StringType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.types.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apply a schedule to a group of string channels.
 * <p/>
 * This is a mapping from a hex-encoded string to strings of setpoint characters. Each channel takes 24 hex
 * characters of the string, left to right, each byte holding 4 time slots of 2 bits.
 *
 */
@NonNullByDefault
public class DataMapScheduleToChannels extends DataMapper {
    /**
     * The index in this string is the 2-bit slot code: 0 is '-', 1 is '+', 2 is '*' and 3 is '#'.
     */
    private static String setpointTypes = "-+*#";
    private static int TIME_SLOTS = 48;
    private static int TIME_SLOT_BITS = 2;
    /**
     * 4 slots fit in a byte, so 48 slots need 12 bytes, which is 24 hex digits per channel.
     */
    private static int TIME_SLOTS_PER_BYTE = Byte.SIZE / TIME_SLOT_BITS;
    private static int TIME_SLOT_MASK = (1 << TIME_SLOT_BITS) - 1;
    private final Logger logger = LoggerFactory.getLogger(DataMapScheduleToChannels.class);
    public final List<String> channelIds;
    private String schedule = "";

    public DataMapScheduleToChannels(String dataName, String group, String... channelIds) {
        super(dataName, group);
        this.channelIds = new ArrayList<>(channelIds.length);
        for (String channelId : channelIds) {
            this.channelIds.add(group + "#" + channelId);
        }
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        schedule = value;

        for (int pos = 0, i = 0; i < channelIds.size(); ++i) {
            final String channelId = channelIds.get(i);
            final StringBuilder sched = new StringBuilder(TIME_SLOTS);
            // pos keeps advancing across channels, so channel i reads hex digits 24*i to 24*i+23.
            // A value that is too short throws StringIndexOutOfBoundsException, and a non-hex pair
            // throws NumberFormatException.
            for (int n, j = 0; j < (TIME_SLOTS / TIME_SLOTS_PER_BYTE); ++j, pos += 2) {
                n = Integer.parseInt(value.substring(pos, pos + 2), 16);
                for (int k = 0; k < TIME_SLOTS_PER_BYTE; ++k) {
                    // The lowest bits come first: byte 0x1B (binary 00 01 10 11) yields "#*+-".
                    sched.append(setpointTypes.charAt((n >> (k * TIME_SLOT_BITS)) & TIME_SLOT_MASK));
                }
            }
            thingHandler.wsUpdateState(channelId, new StringType(sched.toString()));
        }
        return configuration;
    }

    @Override
    public String fromType(ChannelUID channelUID, Type type) {
        if (type instanceof StringType) {
            String sched = ((StringType) type).toString();
            if (sched.length() != TIME_SLOTS) {
                // Shorter text is padded with spaces and longer text is cut to 48 characters. A
                // space is not in setpointTypes, so indexOf gives -1, and masking with 3 turns it
                // into code 3, '#'.
                sched = String.format("%-48.48s", sched);
            }
            String channelId = channelUID.getId();
            for (int pos = 0, i = 0; i < channelIds.size(); ++i, pos += 2 * (TIME_SLOTS / TIME_SLOTS_PER_BYTE)) {
                if (channelIds.get(i).equals(channelId)) {
                    StringBuilder fragment = new StringBuilder(TIME_SLOTS / TIME_SLOTS_PER_BYTE);
                    for (int n, j = 0; j < sched.length(); j += TIME_SLOTS_PER_BYTE) {
                        n = 0;
                        for (int k = 0; k < TIME_SLOTS_PER_BYTE; ++k) {
                            n |= (setpointTypes.indexOf(sched.charAt(j + k))
                                    & TIME_SLOT_MASK) << (k * TIME_SLOT_BITS);
                        }
                        // Each byte becomes two lowercase hex digits, so "#*+-" encodes back to
                        // "1b".
                        fragment.append(String.format("%02x", n));
                    }
                    // Only this channel's 24 digits change. The rest of the last known schedule is
                    // kept, and the whole string is returned.
                    schedule = schedule.substring(0, pos) + fragment
                            + schedule.substring(pos + 2 * (TIME_SLOTS / TIME_SLOTS_PER_BYTE));
                    return schedule;
                }
            }

            logger.debug("{} is not part of the {} schedule", channelUID, dataName);
        } else {
            logger.debug("unexpected data {} for {}", type, channelUID);
        }
        // Unknown channels and non-string types return the stored schedule unchanged.
        return schedule;
    }
}
