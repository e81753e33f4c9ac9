// Stand-in for the Microsoft Graph drive service (v1.0) for tests and local runs: the OneDrive
// endpoints OneDriveStorage calls, on 127.0.0.1, keeping the drive's files in a local folder:
// children (GET list, POST new folder), item (GET, PATCH rename/move, DELETE), content (GET,
// PUT), children/{name}/content (PUT), children/{name}/createUploadSession with chunked PUTs to
// the session URL, search(q='..') in pages, sharedWithMe (empty) and thumbnails (of pictures).
// Point the program at it with -Dapp.graph_url=<serviceRoot()>. Graph requests need a bearer token
// (any non-empty one, as the MSAL stand-in hands out); download, thumbnail and upload-session URLs
// are pre-authorised, as Graph's are.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Graph's drive calls from a local folder through StandInDrive, accepting any non-empty
 * bearer token where Graph checks that the token is valid, and keeping upload sessions only in
 * memory.
 */
public class GraphStandInServer implements Closeable {
    private static final Pattern ITEM = Pattern.compile("/v1\\.0/(?:me/drive|drives/[^/]+)/(?:root|items/([^/]+))(?:/(.*))?");
    private static final Pattern SEARCH = Pattern.compile("(?:microsoft\\.graph\\.)?search\\(q='(.*)'\\)");
    private static final Pattern CHILD = Pattern.compile("children/([^/]+)/(content|(?:microsoft\\.graph\\.)?createUploadSession)");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /** Results per page of search; the rest follows through @odata.nextLink. */
    public int pageSize = 100;
    private final StandInDrive drive;
    private final Server server;
    /** Open upload sessions: target folder, name, file of the bytes so far. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    public GraphStandInServer(File root) throws IOException {
        drive = new StandInDrive(root, "root");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                Exchange ex = new Exchange(request, response);
                try {
                    GraphStandInServer.this.handle(ex);
                } catch (Exception e) {
                    ex.send(500, "{\"error\":\"" + e.toString().replace('"', '\'') + "\"}");
                }
                response.write(true, ByteBuffer.wrap(ex.out), callback);
                return true;
            }
        });
        try {
            server.start();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The value for app.graph_url. */
    public String serviceRoot() {
        return base() + "/v1.0";
    }

    private String base() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(Exchange ex) throws Exception {
        String path = ex.path;
        String method = ex.method;
        if (path.startsWith("/download/") && drive.file(path.substring(10)) != null) {
            ex.sendFile(drive.file(path.substring(10)));
            return;
        }
        if (path.startsWith("/thumbnail/") && drive.file(path.substring(11)) != null) {
            ex.send(200, StandInDrive.thumbnail(drive.file(path.substring(11)), 800));
            return;
        }
        if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
            uploadChunk(ex, path.substring(8));
            return;
        }
        String auth = ex.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token is empty.");
            return;
        }
        // Always answers an empty list, where Graph lists the items that others have shared with
        // the user.
        if (path.matches("/v1\\.0/me/drive/(microsoft\\.graph\\.)?sharedWithMe(\\(\\))?")) {
            ex.send(200, "{\"value\":[]}");
            return;
        }
        Matcher m = ITEM.matcher(path);
        File item = !m.matches() ? null : m.group(1) == null ? drive.root : drive.file(m.group(1));
        if (item == null) {
            error(ex, 404, "itemNotFound", "The resource could not be found.");
            return;
        }
        String op = m.group(2) == null ? "" : m.group(2);
        Matcher search = SEARCH.matcher(op);
        Matcher child = CHILD.matcher(op);
        if (op.isEmpty() && method.equals("GET")) {
            ex.send(200, item(item).toString());
        } else if (op.isEmpty() && method.equals("PATCH")) {
            update(ex, item);
        } else if (op.isEmpty() && method.equals("DELETE") && item != drive.root) {
            StandInDrive.delete(item);
            ex.send(204, (byte[]) null);
        } else if (op.equals("children") && method.equals("GET") && item.isDirectory()) {
            JsonArray value = new JsonArray();
            // All children go into one page with no @odata.nextLink, where Graph splits long
            // listings into pages.
            for (File f : StandInDrive.children(item)) {
                value.add(item(f));
            }
            JsonObject page = new JsonObject();
            page.add("value", value);
            ex.send(200, page.toString());
        } else if (op.equals("children") && method.equals("POST") && item.isDirectory()) {
            JsonObject body = ex.json();
            File folder = new File(item, body.get("name").getAsString());
            if (folder.exists() || !body.has("folder") || !folder.mkdir()) {
                error(ex, 409, "nameAlreadyExists", "The specified item name already exists.");
            } else {
                ex.send(201, item(folder).toString());
            }
        } else if (op.equals("content") && method.equals("GET") && item.isFile()) {
            ex.setHeader("Location", base() + "/download/" + drive.id(item));
            ex.send(302, (byte[]) null);
        } else if (op.equals("content") && method.equals("PUT") && item.isFile()) {
            // No size limit is checked here, unlike Graph, which accepts simple uploads only up to
            // 250 MB.
            Files.write(item.toPath(), ex.body());
            ex.send(200, item(item).toString());
        } else if (child.matches() && child.group(2).equals("content") && method.equals("PUT") && item.isDirectory()) {
            File f = new File(item, child.group(1));
            boolean existed = f.exists();
            if (f.isDirectory()) {
                error(ex, 409, "nameAlreadyExists", "A folder has this name.");
                return;
            }
            Files.write(f.toPath(), ex.body());
            ex.send(existed ? 200 : 201, item(f).toString());
        } else if (child.matches() && method.equals("POST") && item.isDirectory()) {
            String behavior = ex.query.get("@microsoft.graph.conflictBehavior");
            if (new File(item, child.group(1)).exists() && !"replace".equals(behavior)) {
                error(ex, 409, "nameAlreadyExists", "The specified item name already exists.");
                return;
            }
            String id = UUID.randomUUID().toString();
            File part = File.createTempFile("graph-upload", ".part");
            uploads.put(id, new Object[]{item, child.group(1), part});
            JsonObject session = new JsonObject();
            session.addProperty("uploadUrl", base() + "/upload/" + id);
            // The expiry is only reported: a session here stays open until its last chunk arrives,
            // where Graph drops sessions once they expire.
            session.addProperty("expirationDateTime", StandInDrive.time(System.currentTimeMillis() + 3600000L));
            JsonArray ranges = new JsonArray();
            ranges.add("0-");
            session.add("nextExpectedRanges", ranges);
            ex.send(200, session.toString());
        } else if (search.matches() && method.equals("GET")) {
            // Matches item names only, through StandInDrive.search, where Graph also matches
            // metadata and file content.
            List<File> found = drive.search(search.group(1).replace("''", "'"));
            int from = ex.query.containsKey("$skiptoken") ? Integer.parseInt(ex.query.get("$skiptoken")) : 0;
            int to = Math.min(found.size(), from + pageSize);
            JsonArray value = new JsonArray();
            for (File f : found.subList(from, to)) {
                value.add(item(f));
            }
            JsonObject page = new JsonObject();
            page.add("value", value);
            if (to < found.size()) {
                page.addProperty("@odata.nextLink", base() + path + "?$skiptoken=" + to);
            }
            ex.send(200, page.toString());
        } else if (op.equals("thumbnails") && method.equals("GET")) {
            JsonArray value = new JsonArray();
            if (StandInDrive.thumbnail(item, 1) != null) {
                // Only a large thumbnail is offered, where Graph's thumbnail sets also hold small
                // and medium ones.
                JsonObject large = new JsonObject();
                large.addProperty("url", base() + "/thumbnail/" + drive.id(item));
                JsonObject set = new JsonObject();
                set.addProperty("id", "0");
                set.add("large", large);
                value.add(set);
            }
            JsonObject page = new JsonObject();
            page.add("value", value);
            ex.send(200, page.toString());
        } else {
            error(ex, 400, "invalidRequest", method + " " + path);
        }
    }

    /** PATCH of an item: a new name and/or a new parent. */
    private void update(Exchange ex, File item) throws IOException {
        JsonObject body = ex.json();
        File parent = item.getParentFile();
        if (body.has("parentReference") && body.getAsJsonObject("parentReference").has("id")) {
            String id = body.getAsJsonObject("parentReference").get("id").getAsString();
            parent = id.equals("root") ? drive.root : drive.file(id);
        }
        String name = body.has("name") ? body.get("name").getAsString() : item.getName();
        if (item == drive.root || parent == null || !parent.isDirectory()) {
            error(ex, 400, "invalidRequest", "Bad target.");
        } else if (!new File(parent, name).equals(item) && !drive.move(item, new File(parent, name))) {
            error(ex, 409, "nameAlreadyExists", "The specified item name already exists.");
        } else {
            ex.send(200, item(new File(parent, name)).toString());
        }
    }

    /** One PUT of an upload session: the bytes must follow on from what came before. */
    private void uploadChunk(Exchange ex, String id) throws IOException {
        Object[] upload = uploads.get(id);
        File part = (File) upload[2];
        Matcher range = RANGE.matcher(String.valueOf(ex.header("Content-Range")));
        byte[] bytes = ex.body();
        // Chunk sizes are not checked, where Graph wants every chunk but the last to be a multiple
        // of 320 KiB.
        if (!ex.method.equals("PUT") || !range.matches() || Long.parseLong(range.group(1)) != part.length()
                || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != bytes.length) {
            error(ex, 416, "invalidRange", "Expected bytes from " + part.length());
            return;
        }
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            out.write(bytes);
        }
        if (part.length() < Long.parseLong(range.group(3))) {
            JsonObject status = new JsonObject();
            JsonArray ranges = new JsonArray();
            ranges.add(part.length() + "-");
            status.add("nextExpectedRanges", ranges);
            ex.send(202, status.toString());
            return;
        }
        uploads.remove(id);
        File target = new File((File) upload[0], (String) upload[1]);
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ex.send(201, item(target).toString());
    }

    private JsonObject item(File f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", drive.id(f));
        o.addProperty("name", f == drive.root ? "root" : f.getName());
        o.addProperty("size", StandInDrive.size(f));
        // The creation time is the modification time, since java.io.File gives no creation time,
        // where Graph keeps the two apart.
        o.addProperty("createdDateTime", StandInDrive.time(f.lastModified()));
        o.addProperty("lastModifiedDateTime", StandInDrive.time(f.lastModified()));
        if (f != drive.root) {
            JsonObject parent = new JsonObject();
            parent.addProperty("driveId", "standin");
            parent.addProperty("id", drive.id(f.getParentFile()));
            o.add("parentReference", parent);
        }
        JsonObject kind = new JsonObject();
        if (f.isDirectory()) {
            kind.addProperty("childCount", StandInDrive.children(f).size());
            o.add("folder", kind);
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            kind.addProperty("mimeType", type == null ? "application/octet-stream" : type);
            o.add("file", kind);
            o.addProperty("@microsoft.graph.downloadUrl", base() + "/download/" + drive.id(f));
        }
        return o;
    }

    private static void error(Exchange ex, int code, String error, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", error);
        inner.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        ex.send(code, o.toString());
    }

    /** One request and its answer (Jetty keeps the case of header names, which the Graph SDK needs). */
    private static final class Exchange {
        final String method;
        final String path;
        final Map<String, String> query;
        private final Request request;
        private final Response response;
        private byte[] out = new byte[0];

        Exchange(Request request, Response response) {
            this.request = request;
            this.response = response;
            method = request.getMethod();
            path = request.getHttpURI().getDecodedPath();
            query = StandInDrive.params(request.getHttpURI().getQuery());
        }

        String header(String name) {
            return request.getHeaders().get(name);
        }

        void setHeader(String name, String value) {
            response.getHeaders().put(name, value);
        }

        byte[] body() throws IOException {
            try (InputStream in = Content.Source.asInputStream(request)) {
                return in.readAllBytes();
            }
        }

        JsonObject json() throws IOException {
            return StandInDrive.json(body());
        }

        void send(int code, String json) {
            setHeader("Content-Type", "application/json");
            send(code, json.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, byte[] bytes) {
            response.setStatus(code);
            out = bytes == null ? new byte[0] : bytes;
        }

        void sendFile(File f) throws IOException {
            setHeader("Content-Type", "application/octet-stream");
            send(200, Files.readAllBytes(f.toPath()));
        }
    }
}
