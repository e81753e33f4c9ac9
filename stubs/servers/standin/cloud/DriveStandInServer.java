// Stand-in for the Google Drive API v3, for tests and local runs, on 127.0.0.1, keeping My Drive's
// files in a local folder (and each sub-folder of an optional second folder as a shared drive):
// files list with a query ('id' in parents, name contains/=, mimeType =/!=, trashed, starred,
// sharedWithMe, joined by "and") and page tokens, files get (metadata, or alt=media with a byte
// Range), files create (metadata only, or a resumable media upload in chunks), files update (name,
// addParents/removeParents, and resumable media), files delete, drives list, and thumbnails of
// pictures. Point the program at it with -Dapp.drive_url=<rootUrl()>. Requests need the bearer
// token that the Google sign-in stand-in (GoogleAuthUtil) hands out for the account given here.
// Kept in a file system, a folder cannot hold two items of one name, nor is anything starred,
// shared with the account or in the trash.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer extends StandInDrive.Service {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern FILE = Pattern.compile("/(upload/|download/)?drive/v3/files(?:/([^/]+))?");
    private static final Pattern CLAUSE = Pattern.compile("'(.*)' in parents|(name|mimeType) (contains|=|!=) '(.*)'|(trashed|starred|sharedWithMe) ?= ?(true|false)");
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    /** Items per page of a files list when the request names no pageSize. */
    public int pageSize = 100;

    private final File sharedDrives;
    private final Map<String, List<File>> pages = new ConcurrentHashMap<>();
    /** Open resumable uploads: target folder, name (or null), the item to replace (or null), the bytes so far, modified time. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    /** sharedDrives may be null: then the account sees no shared drives. */
    public DriveStandInServer(File myDrive, File sharedDrives, String account) throws IOException {
        super(myDrive, "root");
        this.sharedDrives = sharedDrives;
        tokens.add("standin-token-" + account);
    }

    /** The value for app.drive_url. */
    public String rootUrl() {
        return url() + "/";
    }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInDrive.params(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        if (path.startsWith("/upload-session/") && uploads.containsKey(path.substring(16))) {
            uploadChunk(ex, path.substring(16));
            return;
        }
        if (!signedIn(ex)) {
            error(ex, 401, "authError", "Invalid Credentials");
            return;
        }
        if (path.startsWith("/thumbnail/") && drive.file(path.substring(11)) != null) {
            StandInDrive.send(ex, 200, StandInDrive.thumbnail(drive.file(path.substring(11)), 220));
            return;
        }
        if (path.equals("/drive/v3/drives") && method.equals("GET")) {
            JsonArray drives = new JsonArray();
            for (File d : sharedDrives == null ? new ArrayList<File>() : StandInDrive.children(sharedDrives)) {
                JsonObject o = new JsonObject();
                o.addProperty("kind", "drive#drive");
                o.addProperty("id", drive.id(d));
                o.addProperty("name", d.getName());
                o.addProperty("createdTime", StandInDrive.time(d.lastModified()));
                drives.add(o);
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#driveList");
            list.add("drives", drives);
            StandInDrive.send(ex, 200, list.toString());
            return;
        }
        Matcher m = FILE.matcher(path);
        if (!m.matches()) {
            error(ex, 404, "notFound", "Not Found");
            return;
        }
        File item = m.group(2) == null ? null : m.group(2).equals("root") ? drive.root : drive.file(m.group(2));
        if (m.group(2) != null && item == null) {
            error(ex, 404, "notFound", "File not found: " + m.group(2) + ".");
            return;
        }
        boolean upload = "upload/".equals(m.group(1));
        if (item == null && method.equals("GET") && !upload) {
            list(ex, q);
        } else if (item != null && method.equals("GET") && "media".equals(q.get("alt")) && item.isFile()) {
            media(ex, item);
        } else if (item != null && method.equals("GET")) {
            StandInDrive.send(ex, 200, file(item).toString());
        } else if (item != null && method.equals("DELETE") && item != drive.root) {
            StandInDrive.delete(item);
            StandInDrive.send(ex, 204, (byte[]) null);
        } else if (upload && "resumable".equals(q.get("uploadType")) && (method.equals("POST") ? item == null : method.equals("PATCH") && item != null)) {
            startUpload(ex, q, item);
        } else if (!upload && item == null && method.equals("POST")) {
            create(ex, StandInDrive.json(body(ex)));
        } else if (!upload && item != null && method.equals("PATCH")) {
            update(ex, q, item, StandInDrive.json(body(ex)));
        } else {
            error(ex, 400, "badRequest", method + " " + path);
        }
    }

    /** files.list: the items the query selects, one page at a time. */
    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        List<File> items = q.containsKey("pageToken") ? pages.remove(q.get("pageToken")) : select(q.getOrDefault("q", ""));
        if (items == null) {
            error(ex, 400, "invalid", "Invalid Value: pageToken");
            return;
        }
        int n = Math.min(items.size(), q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : pageSize);
        JsonArray files = new JsonArray();
        for (File f : items.subList(0, n)) {
            files.add(file(f));
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        if (n < items.size()) {
            String token = UUID.randomUUID().toString();
            pages.put(token, new ArrayList<>(items.subList(n, items.size())));
            list.addProperty("nextPageToken", token);
        }
        list.addProperty("incompleteSearch", false);
        list.add("files", files);
        StandInDrive.send(ex, 200, list.toString());
    }

    /** The items a query selects: the parent's children, or everything, kept by every clause. */
    private List<File> select(String query) {
        // \' and \\ are escapes inside quoted values; they are set aside while the clauses are split
        String text = query.replace("\\\\", "\u0002").replace("\\'", "\u0001");
        List<File> items = null;
        List<String[]> tests = new ArrayList<>();
        for (String clause : text.trim().split("\\s+and\\s+")) {
            Matcher c = CLAUSE.matcher(clause.trim());
            if (!c.matches()) {
                continue;
            }
            if (c.group(1) != null) {
                File parent = c.group(1).equals("root") ? drive.root : drive.file(unescape(c.group(1)));
                items = parent == null || !parent.isDirectory() ? new ArrayList<>() : StandInDrive.children(parent);
            } else if (c.group(2) != null) {
                tests.add(new String[]{c.group(2), c.group(3), unescape(c.group(4))});
            } else if (c.group(6).equals("true")) {
                // nothing here is trashed, starred or shared with the account
                return new ArrayList<>();
            }
        }
        if (items == null) {
            items = drive.search("");
            for (File d : sharedDrives == null ? new ArrayList<File>() : StandInDrive.children(sharedDrives)) {
                items.addAll(new StandInDrive(d, drive.id(d)).search(""));
            }
        }
        List<File> selected = new ArrayList<>();
        for (File f : items) {
            boolean keep = true;
            for (String[] t : tests) {
                String value = t[0].equals("name") ? f.getName() : mimeType(f);
                keep &= t[1].equals("contains") ? value.toLowerCase(Locale.ROOT).contains(t[2].toLowerCase(Locale.ROOT))
                        : t[1].equals("=") == value.equals(t[2]);
            }
            if (keep) {
                selected.add(f);
            }
        }
        return selected;
    }

    private static String unescape(String value) {
        return value.replace('\u0001', '\'').replace('\u0002', '\\');
    }

    /** alt=media: the bytes, or the part a "bytes=from-[to]" Range asks for. */
    private void media(HttpExchange ex, File f) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
        if (!r.matches()) {
            StandInDrive.sendFile(ex, f);
            return;
        }
        long from = Long.parseLong(r.group(1));
        long to = r.group(2).isEmpty() ? f.length() - 1 : Math.min(Long.parseLong(r.group(2)), f.length() - 1);
        if (from >= f.length()) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length());
            StandInDrive.send(ex, 416, (byte[]) null);
            return;
        }
        byte[] part = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(part);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.length());
        StandInDrive.send(ex, 206, part);
    }

    /** files.create without media: a folder or an empty file. */
    private void create(HttpExchange ex, JsonObject meta) throws IOException {
        File parent = parent(meta);
        File f = parent == null ? null : new File(parent, meta.get("name").getAsString());
        if (f == null || f.exists()) {
            error(ex, f == null ? 404 : 409, f == null ? "notFound" : "duplicate", "Parent not found, or an item of this name is there.");
            return;
        }
        if (FOLDER.equals(meta.has("mimeType") ? meta.get("mimeType").getAsString() : "") ? !f.mkdir() : !f.createNewFile()) {
            error(ex, 403, "insufficientFilePermissions", "Cannot create " + f.getName());
            return;
        }
        StandInDrive.send(ex, 200, file(f).toString());
    }

    /** files.update without media: a new name and/or new parents. */
    private void update(HttpExchange ex, Map<String, String> q, File item, JsonObject meta) throws IOException {
        File parent = item.getParentFile();
        if (q.containsKey("addParents")) {
            parent = q.get("addParents").equals("root") ? drive.root : drive.file(q.get("addParents"));
            File old = q.get("removeParents") == null ? null
                    : q.get("removeParents").equals("root") ? drive.root : drive.file(q.get("removeParents"));
            if (parent == null || !parent.isDirectory() || !item.getParentFile().equals(old)) {
                error(ex, 400, "badRequest", "An item here has one parent: removeParents must name it.");
                return;
            }
        }
        File to = new File(parent, meta.has("name") ? meta.get("name").getAsString() : item.getName());
        if (!to.equals(item) && !drive.move(item, to)) {
            error(ex, 409, "duplicate", "An item of this name is there.");
            return;
        }
        if (meta.has("modifiedTime")) {
            to.setLastModified(java.time.OffsetDateTime.parse(meta.get("modifiedTime").getAsString()).toInstant().toEpochMilli());
        }
        StandInDrive.send(ex, 200, file(to).toString());
    }

    /** Starts a resumable upload of a new file (POST) or of new content for an item (PATCH). */
    private void startUpload(HttpExchange ex, Map<String, String> q, File item) throws IOException {
        JsonObject meta = StandInDrive.json(body(ex));
        File parent = item != null ? item.getParentFile() : parent(meta);
        if (parent == null || item != null && item.isDirectory()) {
            error(ex, 404, "notFound", "Parent not found.");
            return;
        }
        String name = meta.has("name") ? meta.get("name").getAsString() : item != null ? item.getName() : "Untitled";
        if (item == null && new File(parent, name).exists()) {
            error(ex, 409, "duplicate", "An item of this name is there.");
            return;
        }
        long modified = meta.has("modifiedTime") ? java.time.OffsetDateTime.parse(meta.get("modifiedTime").getAsString()).toInstant().toEpochMilli() : -1;
        String id = UUID.randomUUID().toString();
        uploads.put(id, new Object[]{parent, name, item, File.createTempFile("drive-upload", ".part"), modified});
        ex.getResponseHeaders().set("Location", rootUrl() + "upload-session/" + id);
        StandInDrive.send(ex, 200, (byte[]) null);
    }

    /** One PUT of a resumable upload: "bytes a-b/total" (or /*), or "bytes * /total" to finish. */
    private void uploadChunk(HttpExchange ex, String id) throws IOException {
        Object[] upload = uploads.get(id);
        File part = (File) upload[3];
        byte[] bytes = body(ex);
        Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!ex.getRequestMethod().equals("PUT") || !r.matches() || r.group(1) != null
                && (Long.parseLong(r.group(1)) != part.length() || Long.parseLong(r.group(2)) - Long.parseLong(r.group(1)) + 1 != bytes.length)) {
            resume(ex, part);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            out.write(bytes);
        }
        if (r.group(3).equals("*") || part.length() < Long.parseLong(r.group(3))) {
            resume(ex, part);
            return;
        }
        uploads.remove(id);
        File item = (File) upload[2];
        File target = new File((File) upload[0], (String) upload[1]);
        Files.move(part.toPath(), (item != null ? item : target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (item != null && !item.equals(target)) {
            drive.move(item, target);
        }
        if ((Long) upload[4] >= 0) {
            target.setLastModified((Long) upload[4]);
        }
        StandInDrive.send(ex, 200, file(target).toString());
    }

    /** 308 Resume Incomplete, with the range received so far. */
    private static void resume(HttpExchange ex, File part) throws IOException {
        if (part.length() > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
        }
        StandInDrive.send(ex, 308, (byte[]) null);
    }

    /** The request body; the client gzips what it sends, saying so in Content-Encoding. */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] bytes = StandInDrive.body(ex);
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes() : bytes;
    }

    /** The folder named first in "parents" (My Drive when none is named), or null. */
    private File parent(JsonObject meta) {
        JsonElement parents = meta.get("parents");
        if (parents == null || parents.getAsJsonArray().size() == 0) {
            return drive.root;
        }
        String id = parents.getAsJsonArray().get(0).getAsString();
        File f = id.equals("root") ? drive.root : drive.file(id);
        return f != null && f.isDirectory() ? f : null;
    }

    private String mimeType(File f) {
        String type = f.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private JsonObject file(File f) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", drive.id(f));
        o.addProperty("name", f == drive.root ? "My Drive" : f.getName());
        o.addProperty("mimeType", mimeType(f));
        JsonArray parents = new JsonArray();
        if (f != drive.root && !f.getParentFile().equals(sharedDrives)) {
            parents.add(drive.id(f.getParentFile()));
        }
        o.add("parents", parents);
        o.addProperty("modifiedTime", StandInDrive.time(f.lastModified()));
        o.addProperty("createdTime", StandInDrive.time(f.lastModified()));
        o.addProperty("trashed", false);
        o.addProperty("starred", false);
        if (f.isFile()) {
            o.addProperty("size", String.valueOf(f.length()));
            o.addProperty("originalFilename", f.getName());
            int dot = f.getName().lastIndexOf('.');
            o.addProperty("fileExtension", dot < 0 ? "" : f.getName().substring(dot + 1));
            o.addProperty("webContentLink", rootUrl() + "drive/v3/files/" + drive.id(f) + "?alt=media");
            if (mimeType(f).startsWith("image/")) {
                o.addProperty("thumbnailLink", rootUrl() + "thumbnail/" + drive.id(f));
            }
        }
        return o;
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        inner.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        StandInDrive.send(ex, code, o.toString());
    }
}
