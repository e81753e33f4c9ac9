/*
 * Abstract directory type that ExifTiffHandler pushes on entering sub-IFD 330.
 */
package exif;

public abstract class ExifSubIfdHandler extends ExifHandler {
}
