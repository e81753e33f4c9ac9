// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

public class BoxException extends Exception {
    private final int responseCode;

    public BoxException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /** The HTTP status of the failed request, or 0 when no answer came. */
    public int getResponseCode() {
        return responseCode;
    }
}
