package app.text2;

import kotlin.UnsignedKt;
import kotlin.text.CharsKt;

public abstract class IntFormat {

    /**
     * Returns the string representation of the int, read as an unsigned value, in the given radix.
     */
    public static final String formatUnsigned(int i, int radix) {
        // Masking into a long keeps the bit pattern, so -1 in radix 10 is formatted as 4294967295.
        return UnsignedKt.ulongToString(i & 0xFFFFFFFFL, CharsKt.checkRadix(radix));
    }
}
