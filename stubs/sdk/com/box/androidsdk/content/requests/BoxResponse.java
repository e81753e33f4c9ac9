// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.requests;

public class BoxResponse {
    private final Object result;
    private final Exception exception;

    public BoxResponse(Object result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public Object getResult() {
        return result;
    }
}
