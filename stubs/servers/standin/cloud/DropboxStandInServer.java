// Stand-in for the Dropbox API v2 and its sign-in page, for tests and local runs, on 127.0.0.1,
// keeping the account's files in a local folder: files/list_folder (+continue), search_v2
// (+continue_v2), get_metadata, create_folder_v2, move and move_v2, delete_batch (answered
// complete), upload, upload_session start/append_v2/finish, download, get_temporary_link (+ the
// link itself), get_thumbnail (of pictures), users/get_current_account, oauth2/token (PKCE code and
// refresh token) and the web page 1/connect, which signs the account in at once and redirects to
// db-<app key>://1/connect as Dropbox's page does after "Allow". Point the program at it with
// -Dapp.dropbox_url=<url()>: every request of the SDK, whatever its Dropbox host, goes there; the
// browser finds the sign-in page at the same path as on www.dropbox.com. Paths are matched
// ignoring case.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxStandInServer extends StandInDrive.Service {
    /** Entries per page of list_folder and search_v2; the rest follows through the cursor. */
    public int pageSize = 100;
    public final String email;

    /** Sign-in codes (code -> PKCE challenge), refresh tokens, open cursors, upload sessions, links. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<File>> cursors = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
    private final Map<String, File> links = new ConcurrentHashMap<>();

    public DropboxStandInServer(File root, String email) throws IOException {
        super(root, "root");
        this.email = email;
    }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/1/connect")) {
            connect(ex);
            return;
        }
        if (path.equals("/oauth2/token")) {
            token(ex, StandInDrive.params(new String(StandInDrive.body(ex), StandardCharsets.UTF_8)));
            return;
        }
        if (path.startsWith("/link/") && links.containsKey(path.substring(6))) {
            StandInDrive.sendFile(ex, links.get(path.substring(6)));
            return;
        }
        if (!signedIn(ex)) {
            JsonObject tag = tag("invalid_access_token");
            JsonObject error = new JsonObject();
            error.addProperty("error_summary", "invalid_access_token/");
            error.add("error", tag);
            StandInDrive.send(ex, 401, error.toString());
            return;
        }
        // content calls carry their argument in a header and the bytes in the body
        String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = StandInDrive.body(ex);
        JsonElement parsed = JsonParser.parseString(header != null ? header
                : body.length == 0 ? "null" : new String(body, StandardCharsets.UTF_8));
        JsonObject arg = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        switch (path) {
            case "/2/users/get_current_account":
                StandInDrive.send(ex, 200, account().toString());
                break;
            // The recursive and limit arguments are not read here: the page holds only the
            // folder's direct children, pageSize at a time, whereas Dropbox lists a whole subtree
            // when recursive is true and honours limit.
            case "/2/files/list_folder": {
                File folder = file(str(arg, "path"));
                if (!folder.isDirectory()) {
                    error(ex, "path", folder.exists() ? "not_folder" : "not_found");
                } else {
                    page(ex, StandInDrive.children(folder), "entries", false);
                }
                break;
            }
            // Each cursor here serves one call, since it is removed once a page is sent. Dropbox
            // lets a cursor be used again later to fetch changes made since.
            case "/2/files/list_folder/continue":
            case "/2/files/search/continue_v2":
                if (!cursors.containsKey(str(arg, "cursor"))) {
                    StandInDrive.send(ex, 409, "{\"error_summary\":\"reset/\",\"error\":{\".tag\":\"reset\"}}");
                } else {
                    page(ex, cursors.remove(str(arg, "cursor")), path.contains("search") ? "matches" : "entries", path.contains("search"));
                }
                break;
            // Only query is read here; search options such as path and max_results are ignored,
            // unlike Dropbox, which applies them.
            case "/2/files/search_v2": {
                page(ex, drive.search(str(arg, "query")), "matches", true);
                break;
            }
            case "/2/files/get_metadata": {
                File f = file(str(arg, "path"));
                if (!f.exists() || f.equals(drive.root)) {
                    error(ex, "path", "not_found");
                } else {
                    StandInDrive.send(ex, 200, meta(f).toString());
                }
                break;
            }
            case "/2/files/create_folder_v2": {
                File f = file(str(arg, "path"));
                if (f.exists()) {
                    conflict(ex, "path", f);
                } else if (!f.mkdirs()) {
                    error(ex, "path", "no_write_permission");
                } else {
                    StandInDrive.send(ex, 200, wrap(meta(f)).toString());
                }
                break;
            }
            case "/2/files/move":
            case "/2/files/move_v2": {
                File from = file(str(arg, "from_path"));
                File to = file(str(arg, "to_path"));
                // a name that differs only in case is the same item here, as at Dropbox
                if (to.equals(from)) {
                    to = new File(from.getParentFile(), new File(str(arg, "to_path")).getName());
                }
                if (!from.exists() || from.equals(drive.root)) {
                    error(ex, "from_lookup", "not_found");
                } else if (!to.getParentFile().isDirectory() || !(to.getPath().equalsIgnoreCase(from.getPath()) ? from.renameTo(to) : drive.move(from, to))) {
                    conflict(ex, "to", to);
                } else {
                    StandInDrive.send(ex, 200, (path.endsWith("v2") ? wrap(meta(to)) : meta(to)).toString());
                }
                break;
            }
            // Deletes happen at once and the answer is always complete. Dropbox may instead answer
            // with an async_job_id that the client polls through delete_batch/check.
            case "/2/files/delete_batch": {
                JsonArray entries = new JsonArray();
                for (JsonElement e : arg.getAsJsonArray("entries")) {
                    File f = file(str(e.getAsJsonObject(), "path"));
                    JsonObject entry;
                    if (!f.exists() || f.equals(drive.root)) {
                        entry = tag("failure");
                        JsonObject lookup = tag("path_lookup");
                        lookup.add("path_lookup", tag("not_found"));
                        entry.add("failure", lookup);
                    } else {
                        entry = tag("success");
                        entry.add("metadata", meta(f));
                        StandInDrive.delete(f);
                    }
                    entries.add(entry);
                }
                JsonObject result = tag("complete");
                result.add("entries", entries);
                StandInDrive.send(ex, 200, result.toString());
                break;
            }
            case "/2/files/upload":
                commit(ex, arg, body, true);
                break;
            case "/2/files/upload_session/start": {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new ByteArrayOutputStream());
                sessions.get(id).write(body);
                JsonObject result = new JsonObject();
                result.addProperty("session_id", id);
                StandInDrive.send(ex, 200, result.toString());
                break;
            }
            case "/2/files/upload_session/append_v2":
            case "/2/files/upload_session/finish": {
                JsonObject cursor = arg.getAsJsonObject("cursor");
                ByteArrayOutputStream session = sessions.get(str(cursor, "session_id"));
                if (session == null) {
                    error(ex, "lookup_failed", "not_found");
                } else if (cursor.get("offset").getAsLong() != session.size()) {
                    JsonObject offset = tag("incorrect_offset");
                    offset.addProperty("correct_offset", session.size());
                    JsonObject lookup = tag("lookup_failed");
                    lookup.add("lookup_failed", offset);
                    StandInDrive.send(ex, 409, "{\"error_summary\":\"lookup_failed/incorrect_offset/\",\"error\":" + lookup + "}");
                } else {
                    session.write(body);
                    if (path.endsWith("finish")) {
                        sessions.remove(str(cursor, "session_id"));
                        commit(ex, arg.getAsJsonObject("commit"), session.toByteArray(), false);
                    } else {
                        StandInDrive.send(ex, 200, "null");
                    }
                }
                break;
            }
            // A Range header is ignored here and the whole file is sent. Dropbox's download serves
            // byte ranges.
            case "/2/files/download":
            case "/2/files/get_thumbnail": {
                File f = file(str(arg, "path"));
                byte[] bytes = !f.isFile() ? null : path.endsWith("download") ? Files.readAllBytes(f.toPath())
                        : StandInDrive.thumbnail(f, sizeOf(arg));
                if (bytes == null) {
                    error(ex, "path", f.isFile() ? "unsupported_image" : "not_found");
                } else {
                    ex.getResponseHeaders().set("Dropbox-API-Result", ascii(meta(f).toString()));
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    StandInDrive.send(ex, 200, bytes);
                }
                break;
            }
            case "/2/files/get_temporary_link": {
                File f = file(str(arg, "path"));
                if (!f.isFile()) {
                    error(ex, "path", "not_found");
                } else {
                    String id = UUID.randomUUID().toString();
                    links.put(id, f);
                    JsonObject result = new JsonObject();
                    result.add("metadata", meta(f));
                    // Links here never expire, since nothing removes them from links. A Dropbox
                    // temporary link lasts four hours.
                    result.addProperty("link", url() + "/link/" + id);
                    StandInDrive.send(ex, 200, result.toString());
                }
                break;
            }
            default:
                StandInDrive.send(ex, 400, "Unknown API function: " + path);
        }
    }

    /**
     * The sign-in page: the account allows the app at once. The code is bound to the PKCE
     * challenge the app sent, so only the app that holds the verifier can trade it for a token.
     */
    private void connect(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInDrive.params(ex.getRequestURI().getRawQuery());
        Map<String, String> extra = StandInDrive.params(q.get("extra_query_params"));
        String code = UUID.randomUUID().toString();
        codes.put(code, extra.get("code_challenge") + " " + q.get("k"));
        ex.getResponseHeaders().set("Location", "db-" + q.get("k") + "://1/connect?oauth_token=oauth2code:&oauth_token_secret="
                + code + "&uid=" + uid() + "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        StandInDrive.send(ex, 302, (byte[]) null);
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String grant = form.get("grant_type");
        JsonObject result = new JsonObject();
        // Only the PKCE exchange is taken here. A code traded with a client_secret and no
        // code_verifier falls to the refresh-token branch and is refused, whereas Dropbox accepts
        // it.
        if ("authorization_code".equals(grant) && form.get("code_verifier") != null) {
            String expected = codes.remove(String.valueOf(form.get("code")));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            if (expected == null || !expected.equals(challenge + " " + form.get("client_id"))) {
                StandInDrive.send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"code doesn't exist or has expired\"}");
                return;
            }
            // A refresh token is always handed out, because the sign-in page never reads
            // token_access_type. Dropbox gives one only when offline access was asked for.
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            result.addProperty("refresh_token", refresh);
            result.addProperty("uid", uid());
            result.addProperty("account_id", accountId());
            result.addProperty("scope", "account_info.read files.content.read files.content.write files.metadata.read");
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(String.valueOf(form.get("refresh_token")))) {
            StandInDrive.send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        tokens.add(access);
        result.addProperty("access_token", access);
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", 14400);
        StandInDrive.send(ex, 200, result.toString());
    }

    /** Upload or session commit: writes the file (mode add keeps an existing one), dated client_modified. */
    private void commit(HttpExchange ex, JsonObject commit, byte[] bytes, boolean upload) throws IOException {
        File f = file(str(commit, "path"));
        JsonElement mode = commit.get("mode");
        // Mode update is treated here like overwrite, with no check of the given rev. Dropbox
        // answers a conflict when the rev is not the file's current one.
        String tag = mode == null ? "add" : mode.isJsonObject() ? str(mode.getAsJsonObject(), ".tag") : mode.getAsString();
        if (f.isDirectory() || (f.exists() && tag.equals("add")) || !f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
            conflict(ex, upload ? null : "path", f);
            return;
        }
        Files.write(f.toPath(), bytes);
        long modified = commit.has("client_modified") ? StandInDrive.parseTime(str(commit, "client_modified")) : -1;
        f.setLastModified(modified >= 0 ? modified : System.currentTimeMillis());
        StandInDrive.send(ex, 200, meta(f).toString());
    }

    /** One page of entries (or search matches); a cursor keeps the rest for the next call. */
    private void page(HttpExchange ex, List<File> items, String field, boolean search) throws IOException {
        int n = Math.min(pageSize, items.size());
        JsonArray array = new JsonArray();
        for (File f : items.subList(0, n)) {
            if (search) {
                JsonObject inner = tag("metadata");
                inner.add("metadata", meta(f));
                JsonObject match = new JsonObject();
                match.add("metadata", inner);
                array.add(match);
            } else {
                array.add(meta(f));
            }
        }
        String cursor = UUID.randomUUID().toString();
        cursors.put(cursor, new ArrayList<>(items.subList(n, items.size())));
        JsonObject result = new JsonObject();
        result.add(field, array);
        result.addProperty("cursor", cursor);
        result.addProperty("has_more", n < items.size());
        StandInDrive.send(ex, 200, result.toString());
    }

    /** The item at a Dropbox path ("" is the root), each part matched ignoring case. */
    private File file(String path) {
        File f = drive.root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File match = new File(f, part);
            for (File c : StandInDrive.children(f)) {
                if (c.getName().equalsIgnoreCase(part)) {
                    match = c;
                }
            }
            f = match;
        }
        return f;
    }

    private JsonObject meta(File f) {
        String display = drive.root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject o = tag(f.isDirectory() ? "folder" : "file");
        o.addProperty("name", f.getName());
        o.addProperty("id", "id:" + drive.id(f));
        o.addProperty("path_lower", "/" + display.toLowerCase(Locale.ROOT));
        o.addProperty("path_display", "/" + display);
        // File metadata here carries no content_hash, which Dropbox includes for every file.
        if (f.isFile()) {
            o.addProperty("client_modified", StandInDrive.time(f.lastModified()));
            o.addProperty("server_modified", StandInDrive.time(f.lastModified()));
            // The rev here is the modified time in hex, so two writes in the same millisecond
            // share a rev. Dropbox gives each revision its own id.
            o.addProperty("rev", String.format("%016x", f.lastModified()));
            o.addProperty("size", f.length());
            o.addProperty("is_downloadable", true);
        }
        return o;
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        String user = email.substring(0, email.indexOf('@'));
        name.addProperty("given_name", user);
        name.addProperty("surname", "");
        name.addProperty("familiar_name", user);
        name.addProperty("display_name", user);
        name.addProperty("abbreviated_name", user.substring(0, 1).toUpperCase(Locale.ROOT));
        JsonObject root = tag("user");
        root.addProperty("root_namespace_id", uid());
        root.addProperty("home_namespace_id", uid());
        JsonObject o = new JsonObject();
        o.addProperty("account_id", accountId());
        o.add("name", name);
        o.addProperty("email", email);
        o.addProperty("email_verified", true);
        o.addProperty("disabled", false);
        o.addProperty("locale", "en");
        o.addProperty("referral_link", url() + "/referrals");
        o.addProperty("is_paired", false);
        o.add("account_type", tag("basic"));
        o.add("root_info", root);
        return o;
    }

    private String uid() {
        return String.valueOf(Math.abs(email.hashCode()));
    }

    /** Dropbox account ids are "dbid:" and 35 more characters. */
    private String accountId() {
        return "dbid:" + String.format("%035d", Math.abs((long) email.hashCode()));
    }

    private static int sizeOf(JsonObject arg) {
        // w64h64 ... w2048h1536: the width comes first; a tag alone may stand for the union
        JsonElement size = arg.get("size");
        String tag = size == null ? "w64h64" : size.isJsonObject() ? str(size.getAsJsonObject(), ".tag") : size.getAsString();
        return Integer.parseInt(tag.substring(1, tag.indexOf('h')));
    }

    private static JsonObject tag(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static JsonObject wrap(JsonObject metadata) {
        JsonObject o = new JsonObject();
        o.add("metadata", metadata);
        return o;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** HTTP headers carry ASCII: other characters are written as JSON escapes, as Dropbox does. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /** A 409 with a route error: {".tag": kind, kind: {".tag": reason}}. */
    private static void error(HttpExchange ex, String kind, String reason) throws IOException {
        JsonObject error = tag(kind);
        error.add(kind, tag(reason));
        error(ex, error, kind + "/" + reason + "/");
    }

    /**
     * A 409 for a name conflict with f: the WriteError {".tag": "conflict", "conflict": {".tag":
     * "file" or "folder"}} under kind, or for a plain upload (kind null) the reason of the path
     * error, beside its upload session id.
     */
    private static void conflict(HttpExchange ex, String kind, File f) throws IOException {
        String with = f.isDirectory() ? "folder" : "file";
        String route = kind == null ? "path" : kind;
        JsonObject reason = tag("conflict");
        reason.add("conflict", tag(with));
        JsonObject error = tag(route);
        if (kind == null) {
            error.add("reason", reason);
            error.addProperty("upload_session_id", UUID.randomUUID().toString());
        } else {
            error.add(kind, reason);
        }
        error(ex, error, route + "/conflict/" + with + "/");
    }

    private static void error(HttpExchange ex, JsonObject error, String summary) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error_summary", summary);
        o.add("error", error);
        StandInDrive.send(ex, 409, o.toString());
    }
}
