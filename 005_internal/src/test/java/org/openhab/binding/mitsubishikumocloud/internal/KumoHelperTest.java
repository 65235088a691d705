/*
 * Unit checks for the KumoHelper static helpers: the token digest, rounding a temperature to the
 * unit's step, and turning a command into a quantity. Each test calls the helpers directly and
 * compares exact values.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import org.junit.jupiter.api.Test;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.SIUnits;

class KumoHelperTest {

    /**
     * An opaque password value; the tests only compare the tokens made with it and never read it.
     */
    private static final String PASSWORD = "c2XyhgX4GXCzuDSteCNnn8dhvfL=";

    @Test
    void token() {
        String token = KumoHelper.generateToken("{\"c\":{}}", PASSWORD, "a1fba9b4d3a14380ada8");
        // The token is expected to be 64 lowercase hex digits, and changing either the body or the
        // serial must change it.
        assertTrue(token.matches("[0-9a-f]{64}"), token);
        assertNotEquals(token, KumoHelper.generateToken("{\"c\":{\"x\":{}}}", PASSWORD, "a1fba9b4d3a14380ada8"));
        assertNotEquals(token, KumoHelper.generateToken("{\"c\":{}}", PASSWORD, "b145995dcd644003f7d7"));
        // A serial that is not hex fails with some RuntimeException, while a hex serial that is
        // too short fails with IndexOutOfBoundsException.
        assertThrows(RuntimeException.class, () -> KumoHelper.generateToken("{}", PASSWORD, "not hex"));
        assertThrows(IndexOutOfBoundsException.class, () -> KumoHelper.generateToken("{}", PASSWORD, "a1b2c3d4"));
    }

    @Test
    void temperaturesRounded() {
        Unit<Temperature> fahrenheit = new QuantityType<Temperature>("70 °F").getUnit();
        // BigDecimal equality counts scale, so the Celsius results must be "21.5" and "21.0"
        // (scale 1) and the Fahrenheit result "71" (scale 0). The values show Celsius rounding to
        // the nearest half degree (21.3 → 21.5, 21.2 → 21.0, 70 °F ≈ 21.1 °C → 21.0) and
        // Fahrenheit rounding to a whole degree (21.5 °C = 70.7 °F → 71).
        assertEquals(new BigDecimal("21.5"), rounded("21.3 °C", SIUnits.CELSIUS));
        assertEquals(new BigDecimal("21.0"), rounded("21.2 °C", SIUnits.CELSIUS));
        assertEquals(new BigDecimal("21.0"), rounded("70 °F", SIUnits.CELSIUS));
        assertEquals(new BigDecimal("71"), rounded("21.5 °C", fahrenheit));
    }

    private static BigDecimal rounded(String quantity, Unit<Temperature> unit) {
        return KumoHelper.quantityToRoundedTemperature(new QuantityType<>(quantity), unit);
    }

    @Test
    void commandsConverted() {
        QuantityType<Temperature> quantity = new QuantityType<>("70 °F");
        // A command that already carries a unit comes back as the same instance, unconverted; a
        // bare number takes the given unit; non-numeric text throws NumberFormatException.
        assertSame(quantity, KumoHelper.commandToQuantityType(quantity, SIUnits.CELSIUS));
        assertEquals(new QuantityType<>(new BigDecimal("21.5"), SIUnits.CELSIUS),
                KumoHelper.commandToQuantityType(new DecimalType("21.5"), SIUnits.CELSIUS));
        assertThrows(NumberFormatException.class,
                () -> KumoHelper.commandToQuantityType(new StringType("warm"), SIUnits.CELSIUS));
    }
}
