package app.riff;

import java.io.IOException;

import v.l_2;

public class RiffReader {

    public void parse(l_2 reader, RiffChunkListener listener) throws IOException, RiffFormatException {
        reader.l(false);

        String header = reader.g(4);

        if (!header.equals("RIFF")) {
            throw new RiffFormatException("Invalid RIFF header: " + header);
        }

        int startSize = reader.d();

        String formType = reader.g(4);

        int size = startSize - 4;
        if (listener.isFormType(formType)) {
            while (size != 0) {
                String chunkId = reader.g(4);
                int chunkSize = reader.d();
                size -= 8;

                if (chunkSize < 0 || size < chunkSize) {
                    throw new RiffFormatException("Invalid RIFF chunk size");
                }

                if (listener.isChunkWanted(chunkId)) {
                    byte[] chunkData = reader.b(chunkSize);
                    listener.onChunk(chunkId, chunkData);
                } else {
                    reader.m(chunkSize);
                }

                size -= chunkSize;

                // odd-sized chunks are followed by a padding byte
                if (chunkSize % 2 == 1) {
                    reader.e();
                    size--;
                }
            }
        }
    }

}
