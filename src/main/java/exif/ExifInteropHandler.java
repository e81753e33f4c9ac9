/*
 * Abstract directory type under ExifHandler, looked up by class when parsing completes.
 */
package exif;

public abstract class ExifInteropHandler extends ExifHandler {
}
