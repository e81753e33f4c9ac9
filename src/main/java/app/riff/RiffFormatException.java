/*
 * Checked ImageProcessingException that RiffReader throws for a bad header or chunk size.
 */
package app.riff;

import com.drew.imaging.ImageProcessingException;

public class RiffFormatException extends ImageProcessingException {

    public RiffFormatException(String message) {
        super(message);
    }

}
