/*
 * Carries an HTTP error status as an IOException while keeping the code readable; the message
 * reads, for example, "404 Not Found".
 */
package app.http;

import java.io.IOException;

/**
 * An HTTP answer with an error status.
 */
public class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
