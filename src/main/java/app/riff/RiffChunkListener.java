/*
 * Lets RiffReader check the form type, pick chunks and receive their bytes.
 */
package app.riff;

public interface RiffChunkListener {
    boolean isFormType(String type);

    boolean isChunkWanted(String id);

    void onChunk(String id, byte[] data);
}
