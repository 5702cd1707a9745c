/*
 * Checks two unsigned-long parsers at and past the 64-bit limit, with a leading plus sign, on a
 * slice of a string, and on inputs that must raise NumberFormatException.
 */
package org.iq80.leveldb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UnsignedLongParserTest {
    @Test
    public void parsesUnsignedRangesAndRejectsWhatDoesNotFit() {
        // 2^64 - 1 sets all 64 bits, so it reads back as the signed long -1.
        assertEquals(-1L, UnsignedLongStringParser.parseUnsignedLong("18446744073709551615", 10));
        assertEquals(255L, UnsignedLongStringParser.parseUnsignedLong("+ff", 16));
        // Offsets 3 to 5 pick "42" out of "id=42;".
        assertEquals(42L, UnsignedLongParser.parseUnsignedLong("id=42;", 3, 5, 10));

        // One past 2^64 - 1 does not fit in 64 bits.
        assertThrows(NumberFormatException.class, () -> UnsignedLongStringParser.parseUnsignedLong("18446744073709551616", 10));
        assertThrows(NumberFormatException.class, () -> UnsignedLongStringParser.parseUnsignedLong("+", 10));
        assertThrows(NumberFormatException.class, () -> UnsignedLongStringParser.parseUnsignedLong("12a", 10));
        // Radix 37 is above Character.MAX_RADIX, which is 36.
        assertThrows(NumberFormatException.class, () -> UnsignedLongStringParser.parseUnsignedLong("1", 37));
        assertThrows(NumberFormatException.class, () -> UnsignedLongStringParser.parseUnsignedLong("", 10));
    }
}
