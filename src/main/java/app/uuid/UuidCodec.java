/*
 * Static helpers for UUID text: a hyphen check and fixed-width hex output into a byte array, each
 * delegating to a private routine.
 */
package app.uuid;

import app.text2.HexTable;

abstract class UuidCodec extends HexCodecBase {
	public static final void requireHyphen(final String src, final int hyphenPosition) {
		checkHyphen(src, hyphenPosition);
	}

	public static final void writeLongHex(final long value, final byte[] data, final int pos, final int hexLength) {
		encodeLongHex(value, data, pos, hexLength);
	}

	/**
	 * Throws IllegalArgumentException naming the character found when src has no hyphen at pos. A
	 * pos past the end throws StringIndexOutOfBoundsException from charAt.
	 */
	private static final void checkHyphen(final String src, final int pos) {
		if (src.charAt(pos) != '-') {
			final StringBuilder sb = new StringBuilder();
			sb.append("Expected '-' (hyphen) at index 8, but was ");
			sb.append(src.charAt(pos));
			throw new IllegalArgumentException(sb.toString());
		}
	}

	// Writes the low hexLength bytes of value as hex digit pairs, least significant byte last.
	private static final void encodeLongHex(long value, byte[] data, int pos, final int hexLength) {
		// Fills data from pos to pos plus 2 times hexLength, right to left, with each table
		// entry's high byte placed before its low byte. For hexLength 2, bits 0–7 go to pos+2 and
		// pos+3, and bits 8–15 go to pos and pos+1.
		int end = pos + (hexLength * 2);
		for (int i = 0; i < hexLength; i++) {
			final int digits = HexTable.byteToHexDigits()[(((int) value) & 255)];
			final int last = end - 1;
			data[last] = (byte) digits;
			data[last - 1] = (byte) (digits >> 8);
			value >>= 8;
			end -= 2;
		}
	}
}
