/*
 * Parses the whole string as an unsigned long in the given radix.
 */
package org.iq80.leveldb.impl;

public class UnsignedLongStringParser {
    public static long parseUnsignedLong(String s, int radix) {
        return UnsignedLongParser.parseUnsignedLong(s, 0, s.length(), radix);
    }
}
