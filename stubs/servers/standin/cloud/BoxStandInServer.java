// Stand-in for the Box Content API v2 for tests and local runs: the endpoints the Box SDK
// stand-in (stubs/sdk/com/box) calls for BoxProvider, on 127.0.0.1, keeping one user's files in a
// local folder: token (client credentials, as the SDK stand-in signs in), users/me, folders
// (items, create, info, update = rename/move, delete), files (info, update, delete, content =
// redirect to a one-time download URL, thumbnail.png of pictures), search by name, and on the
// upload path /api/2.0 multipart upload and new version. Point the program at it with
// -Dapp.box_url=<url()>. Every API call needs a token this server issued.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Box-shaped answers from a local folder: handle lets the token grant and one-time /dl/
 * links through without a bearer token, then matches the other paths against ITEM and UPLOAD.
 * Unlike Box, items carry only type, id, name, size, times and parent, with no etag, sha1 or
 * path_collection, and error bodies have no message or request_id.
 */
public class BoxStandInServer extends StandInDrive.Service {
    private static final Pattern ITEM = Pattern.compile("/2\\.0/(folders|files)/([^/]+)(/items|/content|/thumbnail\\.png)?");
    private static final Pattern UPLOAD = Pattern.compile("/api/2\\.0/files(?:/([^/]+))?/content");

    public final String userId = "20001";
    private final String login;
    /** One-time download keys to file ids. */
    private final Map<String, String> downloads = new ConcurrentHashMap<>();

    public BoxStandInServer(File root, String login) throws IOException {
        super(root, "0");
        this.login = login;
    }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = StandInDrive.params(ex.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/token") && method.equals("POST")) {
            token(ex);
            return;
        }
        if (path.startsWith("/dl/") && downloads.containsKey(path.substring(4))) {
            File f = drive.file(downloads.remove(path.substring(4)));
            if (f != null) {
                StandInDrive.sendFile(ex, f);
            } else {
                error(ex, 404, "not_found");
            }
            return;
        }
        if (!signedIn(ex)) {
            error(ex, 401, "unauthorized");
            return;
        }
        Matcher item = ITEM.matcher(path);
        Matcher upload = UPLOAD.matcher(path);
        if (path.equals("/2.0/users/me") && method.equals("GET")) {
            JsonObject user = new JsonObject();
            user.addProperty("type", "user");
            user.addProperty("id", userId);
            user.addProperty("name", login);
            user.addProperty("login", login);
            StandInDrive.send(ex, 200, user.toString());
        } else if (path.equals("/2.0/search") && method.equals("GET") && query.containsKey("query")) {
            page(ex, drive.search(query.get("query")), query);
        } else if (path.equals("/2.0/folders") && method.equals("POST")) {
            JsonObject body = StandInDrive.json(ex);
            File parent = drive.file(body.getAsJsonObject("parent").get("id").getAsString());
            File folder = parent == null ? null : new File(parent, body.get("name").getAsString());
            if (folder == null || !parent.isDirectory()) {
                error(ex, 404, "not_found");
            } else if (folder.exists() || !folder.mkdir()) {
                error(ex, 409, "item_name_in_use");
            } else {
                StandInDrive.send(ex, 201, item(folder).toString());
            }
        } else if (upload.matches() && method.equals("POST")) {
            upload(ex, upload.group(1));
        } else if (item.matches()) {
            File f = drive.file(item.group(2));
            String op = item.group(3) == null ? "" : item.group(3);
            if (f == null || f.isDirectory() != item.group(1).equals("folders")) {
                error(ex, 404, "not_found");
            } else if (op.equals("/items") && method.equals("GET")) {
                page(ex, StandInDrive.children(f), query);
            } else if (op.equals("/content") && method.equals("GET")) {
                String key = UUID.randomUUID().toString();
                downloads.put(key, item.group(2));
                ex.getResponseHeaders().set("Location", url() + "/dl/" + key);
                StandInDrive.send(ex, 302, (byte[]) null);
            } else if (op.equals("/thumbnail.png") && method.equals("GET")) {
                // Any max_width is honoured, and a file with no preview gets 404, where Box serves
                // only set sizes and may answer 202 while a thumbnail is being made.
                int size = Integer.parseInt(query.getOrDefault("max_width", "256"));
                byte[] png = StandInDrive.thumbnail(f, size);
                if (png == null) {
                    error(ex, 404, "not_found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    StandInDrive.send(ex, 200, png);
                }
            } else if (op.isEmpty() && method.equals("GET")) {
                StandInDrive.send(ex, 200, item(f).toString());
            } else if (op.isEmpty() && method.equals("PUT")) {
                update(ex, f);
            } else if (op.isEmpty() && method.equals("DELETE") && f != drive.root) {
                if (f.isDirectory() && !"true".equals(query.get("recursive")) && !StandInDrive.children(f).isEmpty()) {
                    error(ex, 400, "folder_not_empty");
                } else {
                    // The item is removed from disk at once, where Box moves it to the trash.
                    StandInDrive.delete(f);
                    StandInDrive.send(ex, 204, (byte[]) null);
                }
            } else {
                error(ex, 405, "method_not_allowed");
            }
        } else {
            error(ex, 404, "not_found");
        }
    }

    /** Client credentials grant; a subject, when given, must be this server's user. */
    private void token(HttpExchange ex) throws IOException {
        // Unlike Box's client credentials grant, client_id, client_secret and box_subject_type are
        // not checked; only grant_type and, when sent, box_subject_id are.
        Map<String, String> form = StandInDrive.params(new String(StandInDrive.body(ex), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            error(ex, 400, "unsupported_grant_type");
        } else if (form.containsKey("box_subject_id") && !userId.equals(form.get("box_subject_id"))) {
            error(ex, 400, "invalid_grant");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("expires_in", 3600);
            o.addProperty("token_type", "bearer");
            StandInDrive.send(ex, 200, o.toString());
        }
    }

    /** PUT of a file or folder: a new name and/or a new parent. */
    private void update(HttpExchange ex, File f) throws IOException {
        JsonObject body = StandInDrive.json(ex);
        File parent = body.has("parent") ? drive.file(body.getAsJsonObject("parent").get("id").getAsString()) : f.getParentFile();
        String name = body.has("name") ? body.get("name").getAsString() : f.getName();
        if (f == drive.root || parent == null || !parent.isDirectory()) {
            error(ex, 404, "not_found");
        } else if (!new File(parent, name).equals(f) && !drive.move(f, new File(parent, name))) {
            error(ex, 409, "item_name_in_use");
        } else {
            StandInDrive.send(ex, 200, item(new File(parent, name)).toString());
        }
    }

    /** Multipart upload: part "attributes" (JSON) then part "file"; fileId names a new version. */
    private void upload(HttpExchange ex, String fileId) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StandInDrive.body(ex);
        byte[] delimiter = ("--" + type.replaceAll(".*boundary=", "")).getBytes(StandardCharsets.UTF_8);
        JsonObject attributes = new JsonObject();
        byte[] content = null;
        // Parts are accepted in any order, while Box requires the attributes part before the file
        // part.
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int headers = at + delimiter.length + 2;
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headers);
            int end = indexOf(body, delimiter, headers);
            if (start < 0 || end < 0) {
                break;
            }
            String head = new String(body, headers, start - headers, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, start + 4, end - 2);
            if (head.contains("name=\"attributes\"")) {
                attributes = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (head.contains("name=\"file\"")) {
                content = data;
            }
            at = end;
        }
        File target;
        if (fileId != null) {
            target = drive.file(fileId);
        } else {
            File parent = attributes.has("parent") ? drive.file(attributes.getAsJsonObject("parent").get("id").getAsString()) : null;
            target = parent == null || !attributes.has("name") ? null : new File(parent, attributes.get("name").getAsString());
            if (target != null && target.exists()) {
                error(ex, 409, "item_name_in_use");
                return;
            }
        }
        if (content == null || target == null || target.isDirectory()) {
            error(ex, content == null ? 400 : 404, content == null ? "bad_request" : "not_found");
            return;
        }
        Files.write(target.toPath(), content);
        long modified = attributes.has("content_modified_at") ? StandInDrive.parseTime(attributes.get("content_modified_at").getAsString()) : -1;
        if (modified > 0) {
            target.setLastModified(modified);
        }
        JsonArray entries = new JsonArray();
        entries.add(item(target));
        JsonObject o = new JsonObject();
        o.addProperty("total_count", 1);
        o.add("entries", entries);
        StandInDrive.send(ex, fileId == null ? 201 : 200, o.toString());
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** One page (offset, limit) of items as a collection. */
    private void page(HttpExchange ex, List<File> all, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // No upper bound is put on limit, where Box caps it (1000 for folder items).
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JsonArray entries = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            entries.add(item(all.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_count", all.size());
        o.add("entries", entries);
        o.addProperty("offset", offset);
        o.addProperty("limit", limit);
        StandInDrive.send(ex, 200, o.toString());
    }

    private JsonObject item(File f) {
        JsonObject o = new JsonObject();
        o.addProperty("type", f.isDirectory() ? "folder" : "file");
        o.addProperty("id", drive.id(f));
        o.addProperty("name", f == drive.root ? "All Files" : f.getName());
        o.addProperty("size", StandInDrive.size(f));
        o.addProperty("modified_at", StandInDrive.time(f.lastModified()));
        o.addProperty("content_modified_at", StandInDrive.time(f.lastModified()));
        if (f != drive.root) {
            JsonObject parent = new JsonObject();
            parent.addProperty("type", "folder");
            parent.addProperty("id", drive.id(f.getParentFile()));
            o.add("parent", parent);
        }
        return o;
    }

    private static void error(HttpExchange ex, int code, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("type", "error");
        o.addProperty("status", code);
        o.addProperty("code", error);
        StandInDrive.send(ex, code, o.toString());
    }
}
