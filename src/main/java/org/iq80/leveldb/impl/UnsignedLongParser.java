/*
 * Parses a slice of a character sequence in a given radix into a long whose 64 bits are read as
 * unsigned, rejecting empty slices, bad radixes, non-digits and overflow.
 */
package org.iq80.leveldb.impl;

/**
 * Parses an unsigned long from the range [beginIndex, endIndex) of a
 * character sequence, allowing a leading '+' sign.
 */
public class UnsignedLongParser {
    @SuppressWarnings("SameParameterValue")
    public static long parseUnsignedLong(CharSequence s, int beginIndex, int endIndex, int radix) {
        int len = endIndex - beginIndex;
        if (len == 0) {
            throw new NumberFormatException("empty string");
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new NumberFormatException("illegal radix: " + radix);
        }
        long radlen = radix;
        // This is the largest result that can still be multiplied by the radix; for radix 10 it is
        // 1844674407370955161.
        long beginRadlen = Long.divideUnsigned(-1L, radlen);
        int i = beginIndex;
        // A lone '+' is not skipped, so it fails as a non-digit.
        if (s.charAt(i) == '+' && len > 1) {
            i++;
        }
        long result = 0;

        while (i < endIndex) {
            int digit = Character.digit(s.charAt(i), radix);
            if (digit == -1) {
                throw new NumberFormatException(s.toString());
            }
            // unsigned arithmetic
            if (result < 0 || result > beginRadlen ||
                    (result == beginRadlen
                            && digit > (int) Long.remainderUnsigned(-1L, radlen))) {
                throw new NumberFormatException("Too large for unsigned long: " + s);
            }
            i++;
            // This cannot wrap, since the check allows an equal result only with a digit up to the
            // unsigned remainder (5 for radix 10).
            result = result * radlen + digit;
        }

        return result;
    }
}
