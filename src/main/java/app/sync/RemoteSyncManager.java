/*
 * Runs a small HTTP/1.1 server on the device that streams one remote file at a time to local
 * clients. Each of the two MediaServer instances owns a listening socket on its own port, and
 * serve rebinds only when the port or local address has changed, then swaps in the connection and
 * entry that requests may fetch. An accept thread starts one daemon thread per accepted
 * connection. That thread parses the request line and Range header, matches the last URL segment
 * against the current entry's name, and copies bytes from a provider stream opened through
 * FileSystemFactory. clear drops the entry so later requests get 404 while the socket stays bound,
 * and stop also closes the socket, ending the accept loop.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.files.FileUtils2;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.util.MediaTypes;

/**
 * The app's local HTTP server for remote media. Providers hand out stream URLs
 * http://&lt;device address&gt;:&lt;port&gt;/&lt;file name&gt;; this class serves the file last
 * named to it, read through its provider (FileSystem.openInputStream2), with byte ranges.
 * Two ports: FileUtils2.getServerPort() for playback (syncFile, recordAccess, startServer) and
 * FileUtils2.getBackupServerPort() for video thumbnails (startDownload until cancelAll).
 */
public class RemoteSyncManager {

    /**
     * Created lazily. getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static RemoteSyncManager instance;

    /**
     * Separate instances keep separate entries, so cancelAll clears only the thumbnail server and
     * leaves a playback stream untouched.
     */
    private final MediaServer streamServer = new MediaServer("stream");
    private final MediaServer thumbnailServer = new MediaServer("thumbnail");

    public static synchronized RemoteSyncManager getInstance() {
        if (instance == null) {
            instance = new RemoteSyncManager();
        }
        return instance;
    }

    /** Serves entry on the thumbnail port until cancelAll. */
    public void startDownload(ServerConnection connection, FileEntry entry) {
        thumbnailServer.serve(connection, entry, FileUtils2.getBackupServerPort());
    }

    /** Stops serving on the thumbnail port. */
    public void cancelAll() {
        // The socket stays bound, so the next startDownload on the same port and address reuses it
        // without rebinding.
        thumbnailServer.clear();
    }

    /** Serves file on the playback port, for an external player. */
    public void syncFile(ServerConnection connection, FileEntry file) {
        streamServer.serve(connection, file, FileUtils2.getServerPort());
    }

    /** Serves entry on the playback port, for the music player. */
    public void recordAccess(ServerConnection connection, FileEntry entry) {
        syncFile(connection, entry);
    }

    /** Serves entry on the playback port, for the video service. */
    public void startServer(ServerConnection connection, FileEntry entry) {
        syncFile(connection, entry);
    }

    /** Closes both ports. */
    public void stopServer() {
        // With both sockets set to null, the next serve call on either server binds afresh.
        streamServer.stop();
        thumbnailServer.stop();
    }

    /** One listening socket and the entry it serves. */
    private static class MediaServer implements Runnable {
        private final String name;
        private ServerSocket socket;
        private String boundAddress;
        private int boundPort;
        /**
         * Volatile because request threads read these fields without taking the lock that serve
         * and clear hold.
         */
        private volatile ServerConnection connection;
        private volatile FileEntry entry;

        MediaServer(String name) {
            this.name = name;
        }

        synchronized void serve(ServerConnection connection, FileEntry entry, int port) {
            Context context = AppConstants.appContext;
            String address = FileUtils2.getLocalIpAddress(context);
            // Rebinds when there is no open socket, or when the requested port or the device's
            // current address differs from the bound one.
            if (socket == null || socket.isClosed() || boundPort != port || !address.equals(boundAddress)) {
                listen(address, port);
            }
            // Set after listen, so the new entry replaces the previous one even when the socket
            // was reused, and any later request sees it.
            this.connection = connection;
            this.entry = entry;
        }

        private void listen(String address, int port) {
            // stop also clears connection and entry, which serve sets again right after.
            stop();
            try {
                ServerSocket s = new ServerSocket();
                // Lets the same port be bound again right after a close, even while earlier
                // connections linger in TIME_WAIT.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(InetAddress.getByName(address), port));
                socket = s;
                boundAddress = address;
                boundPort = port;
                // run reads socket when it starts, so this thread accepts on the socket just
                // bound. Closing that socket in stop makes accept throw and ends the loop.
                Thread thread = new Thread(this, "Media server " + name + " " + port);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                MediaTypes.logException(e);
            }
        }

        synchronized void clear() {
            connection = null;
            entry = null;
        }

        synchronized void stop() {
            clear();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
                socket = null;
            }
        }

        @Override
        public void run() {
            // Kept in a local so that a later listen replacing the field does not change which
            // socket this thread accepts on.
            ServerSocket s = socket;
            while (s != null && !s.isClosed()) {
                // After a close, accept throws and isClosed ends the loop. Other accept failures
                // just retry.
                try {
                    final Socket client = s.accept();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handle(client);
                        }
                    }, "Media request " + name);
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        /**
         * Reads bytes up to LF and drops CR, decoding as ISO-8859-1 so each byte maps to one char.
         * It returns null only at end of stream with nothing read, and a line over 8192 bytes
         * aborts the request.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') line.write(c);
                if (line.size() > 8192) throw new IOException("Header line too long");
            }
            if (c < 0 && line.size() == 0) return null;
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        private static void sendStatus(OutputStream out, String status) throws IOException {
            // Every response closes the connection, so no keep-alive handling is needed.
            String text = "HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        private void handle(Socket client) {
            try (Socket c = client) {
                // A 60-second read timeout keeps a silent client from holding its thread
                // indefinitely.
                c.setSoTimeout(60000);
                InputStream in = new BufferedInputStream(c.getInputStream());
                OutputStream out = c.getOutputStream();
                String request = readLine(in);
                if (request == null) return;
                String range = null;
                String header;
                // Headers are consumed up to the blank line. Only Range is kept, and a repeated
                // Range header overwrites the earlier one.
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                        range = header.substring(colon + 1).trim();
                    }
                }
                String[] parts = request.split(" ");
                if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                    sendStatus(out, "405 Method Not Allowed");
                    return;
                }
                String path = parts[1];
                int query = path.indexOf('?');
                if (query >= 0) path = path.substring(0, query);
                // Only the last path segment is decoded and compared, so folders in the URL are
                // ignored. Example: "/a/song%20a.mp3?x=1" yields "song a.mp3".
                String requested = Uri.decode(path.substring(path.lastIndexOf('/') + 1));
                // Copied once into locals, so a concurrent serve or clear cannot mix two entries
                // within one request.
                ServerConnection server = connection;
                FileEntry file = entry;
                if (server == null || file == null || !requested.equals(file.getName())) {
                    sendStatus(out, "404 Not Found");
                    return;
                }
                serveFile(server, file, range, parts[0].equals("HEAD"), out);
            } catch (Exception e) {
                MediaTypes.logDebug("Media server: " + e.getMessage());
            }
        }

        private void serveFile(ServerConnection server, FileEntry file, String range, boolean headOnly,
                               OutputStream out) throws IOException {
            // The length comes from the entry, not the stream. A size of 0 gives end -1 and
            // disables range handling.
            long size = file.getSize();
            long start = 0;
            long end = size - 1;
            boolean partial = false;
            // Only the first range of a comma-separated list is honoured.
            if (range != null && size > 0 && range.toLowerCase(Locale.US).startsWith("bytes=")) {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                try {
                    if (dash == 0) {
                        // Suffix range example: size 1000 and "bytes=-200" give start 800 and end
                        // 999. A suffix larger than the size clamps start to 0.
                        long suffix = Long.parseLong(spec.substring(1).trim());
                        start = Math.max(0, size - suffix);
                    } else if (dash > 0) {
                        // Example: "bytes=100-" gives 100 to 999 for size 1000, and
                        // "bytes=100-5000" clamps end to 999.
                        start = Long.parseLong(spec.substring(0, dash).trim());
                        String last = spec.substring(dash + 1).trim();
                        if (!last.isEmpty()) end = Math.min(size - 1, Long.parseLong(last));
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    partial = false;
                    start = 0;
                    end = size - 1;
                }
                if (partial && (start >= size || start > end)) {
                    String text = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    return;
                }
            }
            String mime = MediaTypes.getMimeType(file.getName());
            if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(mime).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            // With size 0 no Content-Length is sent, and the body runs to the end of the stream,
            // with Connection: close marking where it ends.
            if (size > 0) {
                head.append("Content-Length: ").append(end - start + 1).append("\r\n");
            }
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(size).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (headOnly) {
                out.flush();
                return;
            }
            // A provider is created per request from the stored connection, and its stream is
            // opened only after the headers are written, so HEAD never opens the remote file.
            FileSystem fs = FileSystemFactory.createProvider(AppConstants.appContext, server, null);
            InputStream body = fs.openInputStream2(file);
            try {
                long skipped = 0;
                // When skip returns 0, up to 64 KiB are read into scratch to advance. If the
                // stream ends before start, the response ends after its headers.
                while (skipped < start) {
                    long n = body.skip(start - skipped);
                    if (n <= 0) {
                        byte[] scratch = new byte[(int) Math.min(64 * 1024, start - skipped)];
                        n = body.read(scratch, 0, scratch.length);
                        if (n <= 0) break;
                    }
                    skipped += n;
                }
                if (skipped < start) {
                    return;
                }
                // Example: range 800 to 999 leaves 200 bytes to send.
                long remaining = size > 0 ? end - start + 1 : Long.MAX_VALUE;
                byte[] buffer = new byte[64 * 1024];
                int idle = 0;
                while (remaining > 0) {
                    // Each read is capped at remaining, so nothing past end is written.
                    int n = body.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (n < 0) break;
                    if (n == 0) {
                        // the provider streams answer 0 on a failed read; give up after a few
                        if (++idle > 3) break;
                        continue;
                    }
                    idle = 0;
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
                out.flush();
            } finally {
                try {
                    body.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
