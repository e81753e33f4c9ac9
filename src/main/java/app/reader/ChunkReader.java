/*
 * Reads run on the caller's thread under the object lock, while a Pump runs on its own thread and
 * feeds a bounded queue with byte arrays, then either END or an IOException. read drains the
 * queue, and the part of a chunk it has not yet returned stays in pending. pump.position records
 * where the next read must start to reuse the running transfer. Any other offset stops the old
 * Pump and starts a new one.
 */
package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ServerConnection;

/**
 * Reads byte ranges of one remote file through its provider's ranged read (FileSystem.scanFile).
 * Reads that go on where the last one ended are served from one running transfer; a jump to
 * another offset starts a new one. A transfer nobody reads from for a minute is given up.
 */
public class ChunkReader {

    /**
     * The same limit applies to the pump waiting for queue space and to read waiting for a chunk.
     */
    private static final long WAIT_SECONDS = 60;
    /**
     * A sentinel compared by identity that marks a transfer ended without error.
     */
    private static final Object END = new Object();

    private final ServerConnection connection;
    private final FileEntry entry;
    private Pump pump;
    /**
     * The chunk being consumed; its bytes from pendingOffset on have not been returned yet.
     */
    private byte[] pending;
    private int pendingOffset;

    private ChunkReader(ServerConnection connection, FileEntry entry) {
        this.connection = connection;
        this.entry = entry;
    }

    public static ChunkReader open(ServerConnection connection, FileEntry entry) {
        return new ChunkReader(connection, entry);
    }

    /** One transfer from a start offset, run on its own thread, handing chunks over a queue. */
    private class Pump implements Runnable {
        /**
         * Holding 16 chunks limits how far the transfer can run ahead of the reader.
         */
        final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(16);
        final long start;
        long position;
        /**
         * Volatile because the reader thread sets it while the pump thread checks it.
         */
        volatile boolean stopped;
        boolean ended;

        Pump(long start) {
            this.start = start;
            this.position = start;
        }

        @Override
        public void run() {
            // The item queued last: END, unless a failure replaces it with an exception.
            Object last = END;
            try {
                FileSystem fs = FileSystemFactory.createProvider(AppConstants.appContext, connection, null);
                boolean ok = fs.scanFile(entry, start, new FileSystem.ByteFilter() {
                    @Override
                    public boolean accept(byte[] data) {
                        if (data == null || stopped) {
                            return false;
                        }
                        try {
                            // If nobody takes the chunk within WAIT_SECONDS, the pump stops, and
                            // returning false ends scanFile.
                            if (!queue.offer(data, WAIT_SECONDS, TimeUnit.SECONDS)) {
                                stopped = true;
                            }
                        } catch (InterruptedException e) {
                            stopped = true;
                        }
                        return !stopped;
                    }
                });
                // A false result caused by our own stop is not reported as an error.
                if (!ok && !stopped) {
                    last = new IOException("Failed to read " + entry.getName());
                }
            } catch (Exception e) {
                last = e instanceof IOException ? e : new IOException(e.getMessage(), e);
            }
            try {
                if (!stopped) {
                    queue.offer(last, WAIT_SECONDS, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // nobody is reading any more
            }
        }
    }

    private void stopPump() {
        if (pump != null) {
            pump.stopped = true;
            // Clearing the queue frees space, so a pump blocked in offer wakes up, sees stopped
            // and ends.
            pump.queue.clear();
            pump = null;
        }
        pending = null;
    }

    /**
     * Returns up to len bytes from offset (fewer only at the end of the file). running is not
     * used. Throws when the transfer fails.
     */
    public synchronized byte[] read(int len, long offset, boolean running) throws IOException {
        if (len <= 0) {
            return new byte[0];
        }
        // After read(100, 0), position is 100, so read(100, 100) reuses the transfer but read(100,
        // 500) starts a new one.
        if (pump == null || pump.position != offset || pump.stopped || (pump.ended && pending == null)) {
            stopPump();
            pump = new Pump(offset);
            Thread thread = new Thread(pump, "ChunkReader " + entry.getName());
            thread.setDaemon(true);
            thread.start();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 1024 * 1024));
        while (out.size() < len) {
            if (pending != null) {
                // With a 300-byte pending chunk at pendingOffset 250 and 100 bytes still wanted, n
                // is 50.
                int n = Math.min(len - out.size(), pending.length - pendingOffset);
                out.write(pending, pendingOffset, n);
                pendingOffset += n;
                if (pendingOffset >= pending.length) {
                    pending = null;
                }
                continue;
            }
            // The transfer ended and nothing is pending, so a short read marks the end of the
            // file.
            if (pump.ended) {
                break;
            }
            Object item;
            try {
                item = pump.queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                stopPump();
                throw new IOException("Interrupted");
            }
            // A null item means the poll timed out.
            if (item == null) {
                stopPump();
                throw new IOException("Timed out reading " + entry.getName());
            }
            if (item == END) {
                pump.ended = true;
            } else if (item instanceof IOException) {
                stopPump();
                throw (IOException) item;
            } else {
                pending = (byte[]) item;
                pendingOffset = 0;
            }
        }
        // Advancing position lets a read at offset plus the returned length continue this
        // transfer.
        pump.position += out.size();
        return out.toByteArray();
    }
}
