/*
 * Runtime exception that carries a numeric error code, and falls back to showing that code in
 * hexadecimal when it has no message text.
 */
package app.storage;

import app.util.MediaTypes;

public class ProviderException extends RuntimeException {

    private String message;
    private int errorCode = 0;

    public ProviderException(String message, int errorCode) {
        this.message = message;
        this.setErrorCode(errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        if (MediaTypes.isEmpty(this.message)) {
            // With no message text, code 255 gives "[0xFF]": toHexString returns "ff", which is
            // then upper-cased.
            return "[0x" + Integer.toHexString(this.errorCode).toUpperCase() + "]";
        } else {
            return this.message;
        }
    }
}
