/*
 * Walks a little-endian RIFF stream. After checking the RIFF tag, size and form type, it passes
 * each chunk the listener wants to onChunk and skips the rest, stopping when the byte count
 * reaches zero.
 */
package app.riff;

import java.io.IOException;

import com.drew.lang.SequentialReader;

public class RiffReader {

    public void parse(SequentialReader reader, RiffChunkListener listener) throws IOException, RiffFormatException {
        reader.setMotorolaByteOrder(false);

        String header = reader.getString(4);

        if (!header.equals("RIFF")) {
            throw new RiffFormatException("Invalid RIFF header: " + header);
        }

        int startSize = reader.getInt32();

        String formType = reader.getString(4);

        // The size includes the form type, hence minus 4. For example, 22 leaves 18; a 9-byte
        // chunk then uses 8 header bytes, 9 data bytes and 1 pad byte, reaching exactly 0.
        int size = startSize - 4;
        if (listener.isFormType(formType)) {
            while (size != 0) {
                String chunkId = reader.getString(4);
                int chunkSize = reader.getInt32();
                size -= 8;

                if (chunkSize < 0 || size < chunkSize) {
                    throw new RiffFormatException("Invalid RIFF chunk size");
                }

                if (listener.isChunkWanted(chunkId)) {
                    byte[] chunkData = reader.getBytes(chunkSize);
                    listener.onChunk(chunkId, chunkData);
                } else {
                    reader.skip(chunkSize);
                }

                size -= chunkSize;

                // odd-sized chunks are followed by a padding byte
                if (chunkSize % 2 == 1) {
                    reader.getInt8();
                    size--;
                }
            }
        }
    }

}
