/*
 * Tests of the attribute and syncvalues parsers and of Bitset, using small literal inputs.
 */
package org.openhab.binding.wundasmart.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParsersTest {

    private static List<String> pairs(AttributeParser attr) {
        List<String> pairs = new ArrayList<>();
        // Reads the current pair, then advances, until hasNext is false.
        for (; attr.hasNext(); attr.next()) {
            pairs.add(attr.getName() + "=" + attr.getValue());
        }
        return pairs;
    }

    @Test
    void attributeParserWalksTheAttributesOfOneElement() {
        String content = "<dev id=\"100\"  type=\"ROOM\" name=\"\"/><dev id=\"1\"/>";
        // Begin 5 is just past '<dev ' and the end is the first '/>', so the second element is
        // excluded; the doubled space is skipped and name="" gives an empty value.
        AttributeParser attr = new AttributeParser(content, 5, content.indexOf("/>"));
        assertTrue(attr.nameEquals("id"));
        assertFalse(attr.nameEquals("i"));
        assertTrue(attr.valueEquals("100"));
        assertFalse(attr.valueEquals("10"));
        assertFalse(attr.valueEquals(null));
        assertEquals(List.of("id=100", "type=ROOM", "name="), pairs(attr));
        // An end of -1 yields no pairs.
        assertEquals(List.of(), pairs(new AttributeParser(content, 5, -1)));
    }

    @Test
    void syncValuesParserWalksOneLineAndKeepsValuesEncoded() {
        String content = "100;enable=1;name=Living+room;flag;t=\r101;enable=1";
        // Begin 4 is past '100;' and the end is the CR; flag without '=' and the trailing t= both
        // give empty values, and '+' stays encoded.
        assertEquals(List.of("enable=1", "name=Living+room", "flag=", "t="),
                pairs(new SyncValuesParser(content, 4, content.indexOf('\r'))));
        assertEquals(List.of("enable=1"), pairs(new SyncValuesParser(content, content.indexOf("101;") + 4,
                content.length())));
    }

    @Test
    void bitsetListsTheNumbersOfTheSetBitsAndBack() {
        assertEquals(List.of(BigDecimal.ZERO, BigDecimal.TWO), Bitset.to(BigDecimal.class, 5));
        assertEquals(List.of(), Bitset.to(BigDecimal.class, 0));
        assertEquals(5, Bitset.from(List.of(BigDecimal.ZERO, BigDecimal.TWO)));
        // Bit 31 is the sign bit and text numbers are accepted; -2 has bits 1 to 31 set and
        // survives the round trip.
        assertEquals(1 | 1 << 31, Bitset.from(List.of("0", "31")));
        assertEquals(-2, Bitset.from(Bitset.to(BigDecimal.class, -2)));
    }
}
