/*
 * Speaks WebDAV through OkHttp. Each operation builds its request with request(), which adds the
 * Basic Authorization header that login stored, and sends it with execute(), which closes and
 * throws any answer outside 2xx as HttpStatusException. Calls with no body to read go through run,
 * which closes the response at once. list sends a Depth 1 PROPFIND and turns the multistatus XML
 * into WebDavFileEntry objects, taking the folder flag, size and date from each successful
 * propstat. The authorization field is shared by all later requests, so login must come before the
 * requests it should cover.
 */
package app.http;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.network.WebDavClient;
import app.network.WebDavFileEntry;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The WebDAV client on OkHttp. Credentials go with every request as HTTP Basic authorization.
 */
public class WebDavClientImpl implements WebDavClient {
    /**
     * Elements are matched by this namespace and their local name, so any prefix the server uses,
     * such as "d:", "D:" or none, is accepted.
     */
    private static final String DAV = "DAV:";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");
    /**
     * Asks only for the three properties the parser reads.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/>"
            + "<d:getlastmodified/></d:prop></d:propfind>";

    private final OkHttpClient client;
    /**
     * Null sends requests without an Authorization header; only login sets it.
     */
    private String authorization = null;

    /**
     * trustAllCerts (used with https only) accepts any certificate and host name: the user chose
     * to trust this server.
     */
    public WebDavClientImpl(boolean https, boolean trustAllCerts) {
        // Connecting may take up to 30 s; a read or write may then stall up to 60 s before the
        // call fails.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        // Unless both flags are set, the builder keeps OkHttp's default certificate and host name
        // checks.
        if (https && trustAllCerts) {
            try {
                // Its check methods return without throwing, so every certificate chain is
                // accepted; OkHttp needs this same manager next to the socket factory.
                X509TrustManager trustAll = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
                // Any host name passes, so a certificate issued for another name still connects.
                builder.hostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Exception ex) {
                // A TLS setup failure fails the constructor instead of building a client without
                // the custom trust.
                throw new IllegalStateException(ex);
            }
        }
        client = builder.build();
    }

    @Override
    public void login(String userName, String password) {
        // A null or empty user name clears the header; a null password is sent as empty, so user
        // "x" encodes "x:".
        if (userName == null || userName.isEmpty()) {
            authorization = null;
        } else {
            // UTF-8 keeps non-ASCII names and passwords intact in the encoded header.
            authorization = Credentials.basic(userName, password == null ? "" : password, StandardCharsets.UTF_8);
        }
    }

    /**
     * Every operation builds its request here, so each one carries the current Authorization
     * header.
     */
    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    /** Runs the request; an answer outside 2xx is closed and thrown as HttpStatusException. */
    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            // The error body is not read; closing first releases the connection before the
            // exception leaves.
            response.close();
            throw new HttpStatusException(code, message);
        }
        return response;
    }

    private void run(Request request) throws IOException {
        execute(request).close();
    }

    @Override
    public List<WebDavFileEntry> list(String url) throws IOException {
        // Depth 1 returns the folder itself as one entry, plus its direct children.
        Request request = request(url)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY.getBytes(StandardCharsets.UTF_8), XML))
                .build();
        byte[] xml;
        Response response = execute(request);
        // The whole body is read into memory and the response closed before parsing, so a parse
        // failure leaves no connection open.
        try {
            xml = response.body().bytes();
        } finally {
            response.close();
        }
        return parseMultistatus(xml);
    }

    private List<WebDavFileEntry> parseMultistatus(byte[] xml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS and getLocalName find nothing
            // and the list comes back empty.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception ex) {
            throw new IOException("Bad PROPFIND answer", ex);
        }
        List<WebDavFileEntry> entries = new ArrayList<WebDavFileEntry>();
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            Element href = child(response, "href");
            // A response without href has no path, so it is skipped.
            if (href == null) continue;
            boolean folder = false;
            long size = 0;
            Date modified = null;
            // A response may hold several propstat blocks; values from a later successful one
            // replace those of an earlier one.
            for (Node node = response.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!isDav(node, "propstat")) continue;
                Element status = child((Element) node, "status");
                // "HTTP/1.1 200 OK" is read and "HTTP/1.1 404 Not Found" skipped; a propstat
                // without a status element is read too.
                if (status != null && !status.getTextContent().contains(" 200")) continue;
                Element prop = child((Element) node, "prop");
                if (prop == null) continue;
                Element type = child(prop, "resourcetype");
                // An empty resourcetype, or none, leaves the entry a file.
                if (type != null && child(type, "collection") != null) {
                    folder = true;
                }
                Element length = child(prop, "getcontentlength");
                if (length != null) {
                    try {
                        // An unreadable length keeps the previous value, 0 unless an earlier
                        // propstat set it.
                        size = Long.parseLong(length.getTextContent().trim());
                    } catch (NumberFormatException ex) {
                    }
                }
                Element lastModified = child(prop, "getlastmodified");
                if (lastModified != null) {
                    modified = parseDate(lastModified.getTextContent().trim());
                }
            }
            entries.add(new WebDavFileEntry(hrefPath(href.getTextContent().trim()), folder, size, modified));
        }
        return entries;
    }

    private static boolean isDav(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE && DAV.equals(node.getNamespaceURI())
                && name.equals(node.getLocalName());
    }

    /**
     * Looks only at direct children, not deeper descendants.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isDav(node, name)) return (Element) node;
        }
        return null;
    }

    /** The decoded path of an href, which may be a full URL or a path. */
    private static String hrefPath(String href) {
        if (href.startsWith("http://") || href.startsWith("https://")) {
            int slash = href.indexOf('/', href.indexOf("//") + 2);
            href = slash < 0 ? "/" : href.substring(slash);
        }
        // The query is cut before decoding, so an encoded "%3F" stays part of the name.
        int query = href.indexOf('?');
        if (query >= 0) href = href.substring(0, query);
        return Uri.decode(href);
    }

    /** RFC 1123 dates, as getlastmodified carries them; null when unreadable. */
    private static Date parseDate(String text) {
        // A new formatter per call, since SimpleDateFormat keeps state while parsing; Locale.US
        // lets English day and month names parse on any device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        // The response stays open behind the stream; closing the stream releases the connection.
        return execute(request(url).get().build()).body().byteStream();
    }

    @Override
    public void put(String url, byte[] data) throws IOException {
        // With no media type given, the request goes without a Content-Type header.
        run(request(url).put(RequestBody.create(data)).build());
    }

    @Override
    public void upload(String url, RequestBody body) throws IOException {
        run(request(url).put(body).build());
    }

    @Override
    public void move(String src, String dst) throws IOException {
        // MOVE has no body, and dst must be an absolute URL; no Overwrite header is sent, so the
        // WebDAV default lets the move replace an existing target.
        run(request(src).header("Destination", dst).method("MOVE", null).build());
    }

    @Override
    public void delete(String url) throws IOException {
        run(request(url).delete().build());
    }

    @Override
    public void mkdir(String url) throws IOException {
        // A missing parent folder makes the server answer with an error status, which execute
        // throws.
        run(request(url).method("MKCOL", null).build());
    }
}
