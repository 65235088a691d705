/*
 * Covers RegexParser's three config forms through configIdentity, parse and composeMessage. With a
 * parameter, only messages whose first group equals it are kept, the second group is returned, and
 * compose fills the template. With a pattern alone, the first group is the value and the whole
 * message must match. Without a pattern, text passes through unchanged.
 */
package org.openhab.binding.stringdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RegexParserTest {

	@Test
	void oneParamFiltersOnTheFirstGroupAndFillsTheTemplate() {
		RegexParser parser = new RegexParser();
		assertEquals("dev", parser.configIdentity("dev;REGEXP((\\w+):(\\d+));temp"));
		assertEquals("21", parser.parse("temp:21"));
		assertNull(parser.parse("hum:40"));
		assertEquals("temp:25", parser.composeMessage("25"));
	}

	@Test
	void withoutParamsTheFirstGroupIsTheValueAndTheWholeMessageMustMatch() {
		RegexParser parser = new RegexParser();
		assertEquals("dev", parser.configIdentity("dev;REGEXP(t=(\\d+))"));
		assertEquals("5", parser.parse("t=5"));
		assertNull(parser.parse("t=5x"));
		assertEquals("t=9", parser.composeMessage("9"));
	}

	@Test
	void withoutPatternAnyMessageIsTheValueAndGoesOutAsIs() {
		RegexParser parser = new RegexParser();
		assertEquals("host:23", parser.configIdentity("host:23"));
		assertEquals("any text", parser.parse("any text"));
		assertEquals("on", parser.composeMessage("on"));
	}
}
