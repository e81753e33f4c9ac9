// Part of the stand-in servers for cloud services (Graph, Box, Dropbox, Drive): the items of one
// drive are the files and folders under a local folder, each with an id that stays with it through
// renames and moves, as the services' ids do; plus the HTTP plumbing they share.
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Maps local files and folders to string ids, handing out each id from a counter the first time
 * its item is seen and keeping the ids only in memory, so they start over on each run where the
 * services' ids persist.
 */
class StandInDrive {
    final File root;
    private final Map<String, File> files = new HashMap<>();
    private final Map<File, String> ids = new HashMap<>();
    private long next = 1000;

    StandInDrive(File root, String rootId) {
        this.root = root;
        files.put(rootId, root);
        ids.put(root, rootId);
    }

    synchronized String id(File f) {
        String id = ids.get(f);
        if (id == null) {
            id = String.valueOf(next++);
            ids.put(f, id);
            files.put(id, f);
        }
        return id;
    }

    /** The item with this id, or null when there is none (any more). */
    synchronized File file(String id) {
        File f = id == null ? null : files.get(id);
        return f != null && f.exists() ? f : null;
    }

    /** Renames or moves an item; it and everything under it keep their ids. */
    synchronized boolean move(File from, File to) {
        // Only moves made through this method carry ids along; an item renamed on disk by other
        // means gets a new id when next seen, unlike the services, whose ids survive renames.
        if (to.exists() || isUnder(to, from) || !from.renameTo(to)) {
            return false;
        }
        String prefix = from.getPath() + File.separator;
        for (Map.Entry<String, File> e : new ArrayList<>(files.entrySet())) {
            String p = e.getValue().getPath();
            File moved = p.equals(from.getPath()) ? to : p.startsWith(prefix) ? new File(to, p.substring(prefix.length())) : null;
            if (moved != null) {
                ids.remove(e.getValue());
                ids.put(moved, e.getKey());
                files.put(e.getKey(), moved);
            }
        }
        return true;
    }

    static boolean isUnder(File f, File folder) {
        for (File p = f; p != null; p = p.getParentFile()) {
            if (p.equals(folder)) {
                return true;
            }
        }
        return false;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static List<File> children(File folder) {
        File[] list = folder.listFiles();
        List<File> result = new ArrayList<>(list == null ? new ArrayList<>() : Arrays.asList(list));
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result;
    }

    /** Every item below the root whose name holds the query, ignoring case, folders first met first. */
    List<File> search(String query) {
        List<File> found = new ArrayList<>();
        List<File> queue = new ArrayList<>(children(root));
        for (int i = 0; i < queue.size(); i++) {
            File f = queue.get(i);
            if (f.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                found.add(f);
            }
            if (f.isDirectory()) {
                queue.addAll(children(f));
            }
        }
        return found;
    }

    static long size(File f) {
        long size = f.isDirectory() ? 0 : f.length();
        for (File c : f.isDirectory() ? children(f) : new ArrayList<File>()) {
            size += size(c);
        }
        return size;
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A PNG of the picture scaled to fit size x size, or null when the file is no picture. */
    static byte[] thumbnail(File f, int size) throws IOException {
        BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
        if (image == null) {
            return null;
        }
        double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    // HTTP plumbing

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /**
     * A stand-in service on a free 127.0.0.1 port serving one drive, with the bearer tokens it has
     * handed out.
     */
    abstract static class Service implements Closeable, Handler {
        final StandInDrive drive;
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        private final HttpServer server;

        Service(File root, String rootId) throws IOException {
            drive = new StandInDrive(root, rootId);
            server = serve(this);
        }

        /** http://127.0.0.1:port, the value for the program's URL property. */
        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /** Whether the request carries a token this service handed out. */
        boolean signedIn(HttpExchange ex) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            return auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** An HTTP server on a free 127.0.0.1 port; a handler failure answers 500. */
    static HttpServer serve(Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "{\"error\":\"" + e.toString().replace('"', '\'') + "\"}");
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static JsonObject json(HttpExchange ex) throws IOException {
        return json(body(ex));
    }

    static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        JsonElement e = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Query or form parameters, decoded. */
    static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void sendFile(HttpExchange ex, File f) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }
}
