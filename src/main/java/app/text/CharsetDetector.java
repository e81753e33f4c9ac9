/*
 * Picks a charset name for raw bytes. detectBomCharset matches fixed leading byte patterns, and
 * guessCharset falls back to trial decoding.
 */
package app.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public abstract class CharsetDetector {
    public static String detectBomCharset(byte[] buffer) {
        // The first pattern needs at least three bytes. The second needs at least five and packs
        // bytes 1 to 3 into one 24-bit value before comparing. No match returns null.
        if (buffer.length > 2
                && (((buffer[0] == (byte) 0x1B)
                && (buffer[1] == (byte) 0x25) && (buffer[2] == (byte) 0x47)))) {
            return "UTF-8";
        }
        if (buffer.length > 4
                && (((buffer[0] == (byte) 0x1B)
                && ((buffer[3] & 0xFF) | ((buffer[2] & 0xFF) << 8) |
                ((buffer[1] & 0xFF) << 16)) == 0x00E280A2)
                && (buffer[4] == (byte) 0x41))) {
            return "ISO-8859-1";
        }
        return null;
    }

    static String guessCharset(byte[] buffer) {
        String[] charsets = new String[]{"UTF-8",
                System.getProperty("file.encoding"),
                "ISO-8859-1"};
        for (String charsetName : charsets) {
            Charset charset = Charset.forName(charsetName);
            CharsetDecoder decoder = charset.newDecoder();
            try {
                // newDecoder reports malformed input by throwing rather than substituting, so a
                // clean decode means the bytes are valid in that charset. ISO-8859-1 accepts every
                // byte value, so it catches whatever reaches it last.
                decoder.decode(ByteBuffer.wrap(buffer));
                return charsetName;
            } catch (CharacterCodingException ex) {
                // not decodable with this charset, try the next one
            }
        }
        return null;
    }
}
