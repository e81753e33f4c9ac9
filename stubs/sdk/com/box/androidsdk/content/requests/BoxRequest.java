// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
// One request to a Box API v2-shaped endpoint over HttpURLConnection: query parameters, a JSON
// body (sent as the "attributes" part of a multipart upload when there is a stream to upload),
// or a download into a stream. send() answers the model the endpoint returns and throws
// BoxException with the HTTP status on failure.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class BoxRequest<T> {
    private final BoxSession session;
    private final String method;
    private final String url;
    private final Class<T> type;
    private final InputStream upload;
    private final OutputStream download;
    private final Map<String, String> query = new LinkedHashMap<String, String>();
    private final JSONObject body = new JSONObject();
    private ProgressListener listener;

    public BoxRequest(BoxSession session, String method, String url, Class<T> type, InputStream upload, OutputStream download) {
        this.session = session;
        this.method = method;
        this.url = url;
        this.type = type;
        this.upload = upload;
        this.download = download;
    }

    public BoxRequest<T> setQuery(String name, String value) {
        query.put(name, value);
        return this;
    }

    private BoxRequest<T> setBody(String name, Object value) {
        try {
            body.put(name, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public BoxRequest<T> setFields(String fields) {
        return setQuery("fields", fields);
    }

    public BoxRequest<T> setOffset(int offset) {
        return setQuery("offset", String.valueOf(offset));
    }

    public BoxRequest<T> setLimit(int limit) {
        return setQuery("limit", String.valueOf(limit));
    }

    public BoxRequest<T> setRecursive(boolean recursive) {
        return setQuery("recursive", String.valueOf(recursive));
    }

    public BoxRequest<T> setMaxHeight(int height) {
        return setQuery("max_height", String.valueOf(height));
    }

    public BoxRequest<T> setMaxWidth(int width) {
        return setQuery("max_width", String.valueOf(width));
    }

    public BoxRequest<T> setName(String name) {
        return setBody("name", name);
    }

    public BoxRequest<T> setFileName(String name) {
        return setBody("name", name);
    }

    public BoxRequest<T> setParentId(String id) {
        return setBody("parent", new JSONObject(Collections.singletonMap("id", id)));
    }

    public BoxRequest<T> setModifiedDate(Date date) {
        return setBody("content_modified_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date));
    }

    public BoxRequest<T> setProgressListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public T send() throws BoxException {
        HttpURLConnection c = null;
        try {
            StringBuilder address = new StringBuilder(url);
            for (Map.Entry<String, String> e : query.entrySet()) {
                address.append(address.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            c = (HttpURLConnection) new URL(address.toString()).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            if (session != null && session.getAuthInfo() != null) {
                c.setRequestProperty("Authorization", "Bearer " + session.getAuthInfo().accessToken());
            }
            if (upload != null) {
                String boundary = UUID.randomUUID().toString();
                c.setDoOutput(true);
                c.setChunkedStreamingMode(65536);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attributes\"\r\n\r\n" + body
                            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + body.optString("name", "file") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    copy(upload, out, upload.available());
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                }
            } else if (body.length() > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new BoxException(method + " " + url + ": " + code + " " + c.getResponseMessage(), code);
            }
            if (download != null) {
                try (OutputStream out = download) {
                    copy(c.getInputStream(), out, c.getContentLength());
                }
                return null;
            }
            Scanner scanner = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            if (text.trim().isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(text);
            // an upload answers {"entries": [file]}
            if (type != BoxIteratorItems.class && json.has("entries")) {
                json = json.getJSONArray("entries").getJSONObject(0);
            }
            return type.getConstructor(JSONObject.class).newInstance(json);
        } catch (BoxException e) {
            throw e;
        } catch (Exception e) {
            throw new BoxException(e.toString(), 0);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void copy(InputStream in, OutputStream out, long total) throws java.io.IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgressChanged(done, total);
            }
        }
    }
}
