/*
 * Abstract base extending the metadata library's Directory; it adds no members.
 */
package exif;

import com.drew.metadata.Directory;

public abstract class ExifHandler extends Directory {
}
