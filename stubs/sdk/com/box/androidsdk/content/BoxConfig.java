// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
// It talks to Box API v2-shaped endpoints; the system property "app.box_url" (e.g.
// "http://127.0.0.1:8080") sends every Box host to that address, by default they stay Box's.
package com.box.androidsdk.content;

public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;

    public static final String BOX_URL_PROPERTY = "app.box_url";

    /** Address of a path on a Box host ("api" or "upload"): Box's host, or the property's address. */
    public static String url(String host, String path) {
        String base = System.getProperty(BOX_URL_PROPERTY);
        return (base == null ? "https://" + host + ".box.com" : base) + path;
    }
}
