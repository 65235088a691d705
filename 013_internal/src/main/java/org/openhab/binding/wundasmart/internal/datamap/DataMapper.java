package org.openhab.binding.wundasmart.internal.datamap;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.types.State;
import org.openhab.core.types.Type;
import org.openhab.core.types.UnDefType;

/**
 * field->channel mapper
 * 
 */
@NonNullByDefault
public class DataMapper {
    /** full name of data field. */
    public final String dataName;

    /** channel id, including the group if any. */
    public final String channelId;

    /** instance for json reference with name matching dataName . */
    public DataMapper(String dataName) {
        this.dataName = dataName;
        this.channelId = dataName;
    }

    /** instance for json reference with name matching dataName and specified channel group. */
    public DataMapper(String dataName, String channelGroupId) {
        this.dataName = dataName;
        this.channelId = channelGroupId + "#" + dataName;
    }

    /**
     * instance with explicit channel name.
     * 
     * @param extraGroupName optional. if empty the channel name is used without a group.
     */
    public DataMapper(String dataName, String extraGroupName, String channelName) {
        this.dataName = dataName;

        if (!extraGroupName.isEmpty()) {
            this.channelId = extraGroupName + '#' + channelName;
        } else {
            this.channelId = channelName;
        }
    }

    /** process data field update */
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration config, String val) {
        State state = UnDefType.UNDEF;

        if (!val.isEmpty())
            state = (State) toType(val);

        // the configuration is returned unchanged
        thingHandler.wsUpdateState(channelId, state);

        return config;
    }

    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration config, BigDecimal val) {
        thingHandler.wsUpdateState(channelId, (State) toType(val));

        return config;
    }

    /** convert processed json to openhab type */
    protected Type toType(String val) {
        return UnDefType.UNDEF;
    }

    protected Type toType(BigDecimal val) {
        return new DecimalType(val);
    }

    /** convert openhab type to string suitable for use in json */
    public String fromType(final ChannelUID channelUID, final Type value) {
        String retval = "";

        if (value instanceof StringType) {
            retval = URLEncoder.encode(((StringType) value).toString(), StandardCharsets.UTF_8);
        } else if (value instanceof DateTimeType) {
            ZonedDateTime time = ((DateTimeType) value).getZonedDateTime();
            retval = Long.toString(time.toEpochSecond());
        } else if (value instanceof OnOffType) {
            retval = (value == OnOffType.ON) ? "1" : "0";
        } else if (value instanceof DecimalType) {
            retval = String.format(Locale.ROOT, "%f", ((DecimalType) value).toBigDecimal());
        } else if (value instanceof QuantityType<?>) {
            // we do not use the retrieved unit but assume the value is correct.
            BigDecimal bd = ((QuantityType<?>) value).toBigDecimal();
            try {
                // prefer integer format when the value has no fraction
                retval = bd.toBigIntegerExact().toString();
            } catch (ArithmeticException e) {
                retval = String.format(Locale.ROOT, "%.2f", bd);
            }
        }

        return retval;
    }

    /** build a reverse map of channel id->this from a map of mappers. */
    static public final void reverseMap(final Map<String, ? extends DataMapper> jsonToMapDefn,
            final Map<String, ? extends DataMapper> reversedMapDefn) {
        @SuppressWarnings("unchecked")
        final Map<String, DataMapper> reversed = (Map<String, DataMapper>) reversedMapDefn;

        for (DataMapper defn : jsonToMapDefn.values()) {
            // if this is a ConfigBitsetPair add both fields
            if (defn instanceof ConfigBitsetPair) {
                reversed.put(((ConfigBitsetPair) defn).low, defn);
                reversed.put(((ConfigBitsetPair) defn).high, defn);
            } // if it resolves to channels add all those channels
            else if (defn instanceof DataMapBitsetToChannels) {
                for (String id : ((DataMapBitsetToChannels) defn).channelIds) {
                    reversed.put(id, defn);
                }
            } else if (defn instanceof DataMapScheduleToChannels) {
                for (String id : ((DataMapScheduleToChannels) defn).channelIds) {
                    reversed.put(id, defn);
                }
            } else if (defn instanceof ChannelProperty) {
                // a channel property configures a channel whose value has a mapping of its own
            } // all other types map a named data entry to a named channel
            else {
                reversed.put(defn.channelId, defn);
            }
        }
    }
}
