package app.riff;

import j.d;

public class RiffFormatException extends d {

    public RiffFormatException(String message) {
        super(message);
    }

}
