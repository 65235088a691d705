/*
 * Unit tests of the data mappers without a hub or host: an anonymous WundaSmartHandler keeps the
 * states mappers hand it in a map. Each test applies a hub value, reads the state, and converts a
 * command back into the text sent to the hub, with worked values both ways.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.Test;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OpenClosedType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.internal.ThingImpl;
import org.openhab.core.types.State;

class DataMapperTest {

    private static final ThingUID UID = new ThingUID("wundasmart:wunda:hub");

    /** Keeps what the mappers hand to a thing. */
    private final Map<String, State> states = new HashMap<>();
    /**
     * Lookups give null and status and configuration updates are dropped; wsEditConfiguration
     * copies the thing's configuration, so config results are read from what apply returns.
     */
    private final WundaSmartHandler handler = new WundaSmartHandler() {
        private final Thing thing = new ThingImpl(UID.getThingTypeUID(), UID, null, new Configuration(), Map.of(),
                null);

        @Override
        public @Nullable String getPairedDeviceKey() {
            return null;
        }

        @Override
        public Thing wsGetThing() {
            return thing;
        }

        @Override
        public @Nullable DataMapper wsGetDataMappingByDataName(String dataName) {
            return null;
        }

        @Override
        public @Nullable DataMapper wsGetDataMappingByInternal(String internal) {
            return null;
        }

        @Override
        public void wsUpdateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description) {
        }

        @Override
        public void wsUpdateState(String channelId, State state) {
            states.put(channelId, state);
        }

        @Override
        public Configuration wsEditConfiguration() {
            return new Configuration(thing.getConfiguration().getProperties());
        }

        @Override
        public void wsUpdateConfiguration(Configuration configuration) {
        }
    };

    private static ChannelUID channel(String id) {
        return new ChannelUID(UID, id);
    }

    @Test
    void reverseMapSendsACommandToTheDataPointThatFillsTheChannel() {
        Map<String, DataMapper> byDataName = new HashMap<>();
        for (DataMapper defn : new DataMapper[] { new ChanPropBigDecimal("ot_ch_max_sp", "opentherm", "ot_max_ch_sp", "max"),
                new ChanPropBigDecimal("ot_ch_min_sp", "opentherm", "ot_max_ch_sp", "min"),
                new DataMapQuantity("ot_max_ch_sp", "opentherm", SIUnits.CELSIUS),
                new DataMapScheduleToChannels("hw_prog", "schedule", "monday", "tuesday"),
                new DataMapBitsetToChannels("hs_zones", "system", "Channel_1", "Channel_2"),
                new ConfigBitsetPair("out_rooms", "out1_rooms", "out2_rooms"), new ConfigString("eth_ip_ro") }) {
            byDataName.put(defn.dataName, defn);
        }
        Map<String, DataMapper> byInternal = new HashMap<>();
        DataMapper.reverseMap(byDataName, byInternal);
        assertEquals("ot_max_ch_sp", byInternal.get("opentherm#ot_max_ch_sp").dataName);
        assertEquals("hw_prog", byInternal.get("schedule#tuesday").dataName);
        assertEquals("hs_zones", byInternal.get("system#Channel_2").dataName);
        assertEquals("out_rooms", byInternal.get("out2_rooms").dataName);
        assertEquals("eth_ip_ro", byInternal.get("eth_ip_ro").dataName);
        // Seven definitions give 8 entries: the quantity 1, each two-channel mapper 2 and the
        // config string 1. The two ChanPropBigDecimal setting ot_max_ch_sp's max and min add none,
        // so that channel maps to the quantity's data point.
        assertEquals(8, byInternal.size());
    }

    @Test
    void quantitiesBothWays() {
        // Hub 21.5 becomes 21.5 °C; a °F command is converted to °C with two decimals (70 °F gives
        // 21.11), while 75 °C goes out as 75.
        DataMapQuantity setpoint = new DataMapQuantity("sp", SIUnits.CELSIUS);
        setpoint.apply(handler, null, "21.5");
        assertEquals(new QuantityType<>("21.5 °C"), states.get("sp"));
        assertEquals("75", setpoint.fromType(channel("sp"), new QuantityType<>("75 °C")));
        assertEquals("21.11", setpoint.fromType(channel("sp"), new QuantityType<>("70 °F")));
        // Multiplies by 10 inbound (3 gives 30 min) and divides outbound (45 min gives 4.50).
        DataMapScaledQuantity boost = new DataMapScaledQuantity("boost", 10, Units.MINUTE);
        boost.apply(handler, null, "3");
        assertEquals(new QuantityType<>("30 min"), states.get("boost"));
        assertEquals("4.50", boost.fromType(channel("boost"), new QuantityType<>("45 min")));
        // For the NC contact, hub value 0 reads as CLOSED.
        new DataMapNCContact("in").apply(handler, null, "0");
        assertEquals(OpenClosedType.CLOSED, states.get("in"));
    }

    @Test
    void numbersAreSentWithADotInADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // Under a decimal-comma default locale every mapper must still send a dot; a DecimalType
        // goes out with six decimals, 2.5 as 2.500000.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("21.11", new DataMapQuantity("sp", SIUnits.CELSIUS).fromType(channel("sp"),
                    new QuantityType<>("70 °F")));
            assertEquals("4.50", new DataMapScaledQuantity("boost", 10, Units.MINUTE).fromType(channel("boost"),
                    new QuantityType<>("45 min")));
            assertEquals("21.50", new DataMapDecimal("sp").fromType(channel("sp"), new QuantityType<>("21.5 °C")));
            assertEquals("2.500000", new DataMapDecimal("mode").fromType(channel("mode"), new DecimalType(2.5)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void scheduleBothWays() {
        DataMapScheduleToChannels schedule = new DataMapScheduleToChannels("hw_prog", "schedule", "monday", "tuesday");
        // Four two-bit slots per byte, low bits first, 0 '-', 1 '+', 2 '*', 3 '#': 0x1b read from
        // the low end is 3, 2, 1, 0, giving '#*+-'; 12 bytes fill a 48-slot day, and 55 is all
        // '+'.
        schedule.apply(handler, null, "1b" + "00".repeat(11) + "55".repeat(12));
        assertEquals(new StringType("#*+-" + "-".repeat(44)), states.get("schedule#monday"));
        assertEquals(new StringType("+".repeat(48)), states.get("schedule#tuesday"));
        // fromType returns the whole register: monday comes back from the last applied value, and
        // tuesday's 48 '*' slots become 12 bytes aa.
        assertEquals("1b" + "00".repeat(11) + "aa".repeat(12),
                schedule.fromType(channel("schedule#tuesday"), new StringType("*".repeat(48))));
    }

    @Test
    void bitsetPairBothWays() {
        ConfigBitsetPair pair = new ConfigBitsetPair("out_rooms", "out1_rooms", "out2_rooms");
        // Low 16 bits are out1, high 16 out2: 1 | 2 << 16 gives out1 [0] and out2 [1].
        Configuration configuration = pair.apply(handler, null, Integer.toString(1 | 2 << 16));
        assertEquals(List.of(BigDecimal.ZERO), configuration.get("out1_rooms"));
        assertEquals(List.of(BigDecimal.ONE), configuration.get("out2_rooms"));
        // asString changes one half and keeps the other from the last value: out2 [1, 2] is 6 with
        // out1's 1 kept, then null clears out1, leaving 6 << 16.
        assertEquals(Integer.toString(1 | 6 << 16), pair.asString("out2_rooms", List.of(BigDecimal.ONE, BigDecimal.TWO)));
        assertEquals(Integer.toString(6 << 16), pair.asString("out1_rooms", null));
    }
}
