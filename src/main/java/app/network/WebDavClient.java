package app.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.RequestBody;

/**
 * A WebDAV client. Every url is absolute and already percent-encoded. Failures throw
 * IOException; an HTTP error status throws app.http.HttpStatusException (an IOException).
 */
public interface WebDavClient {
    /** Credentials sent with every later request; an empty user name sends none. */
    void login(String userName, String password);

    /** The folder itself and its direct children (PROPFIND, Depth 1). */
    List<WebDavFileEntry> list(String url) throws IOException;

    /** The content of a file (GET); the caller closes the stream. */
    InputStream get(String url) throws IOException;

    /** Writes data as the content of url (PUT). */
    void put(String url, byte[] data) throws IOException;

    /** Writes the body as the content of url (PUT). */
    void upload(String url, RequestBody body) throws IOException;

    /** Moves or renames src to the url dst, replacing what is there (MOVE). */
    void move(String src, String dst) throws IOException;

    /** Deletes a file or a folder with its content (DELETE). */
    void delete(String url) throws IOException;

    /** Creates a folder (MKCOL). */
    void mkdir(String url) throws IOException;
}
