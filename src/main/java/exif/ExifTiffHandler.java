/*
 * Callback handler that TiffReader drives while walking EXIF TIFF data, building directories into
 * the shared ParseResult through DirectoryTiffHandler. It starts in an ExifIfd0Handler directory,
 * optionally parented under a caller-supplied directory. It reports no following IFD, enters only
 * sub-IFD 330, as an ExifSubIfdHandler, and accepts four marker values. When verbose, completion
 * passes the first ExifInteropHandler in the result to MetadataParser.
 */
package exif;

import java.util.Set;

import handler.DirectoryTiffHandler;
import metadata.Directory;
import metadata.ParseResult;
import reader.DataReader;
import tiff.TiffProcessingException;

public class ExifTiffHandler extends DirectoryTiffHandler {

    private final boolean verbose;

    public ExifTiffHandler(ParseResult parseResult, boolean verbose, Directory customIfdHandler) {
        super(parseResult, ExifIfd0Handler.class);
        this.verbose = verbose;
        if (customIfdHandler != null) {
            // currentDirectory is created by the super constructor, so the parent can only be
            // attached after it returns.
            currentDirectory.setParent(customIfdHandler);
        }
    }

    @Override
    public boolean hasFollowingIfd() {
        // Returning false for every IFD reports that no IFD follows.
        return false;
    }

    // Format code 13 yields four times the component count; everything else is left to the default handling.
    @Override
    public Long customFormatOffset(int ifd, int tagId, long value) {
        // null means no override; for example tagId 13 with value 3 returns 12, any other tagId
        // returns null.
        Long newValue = null;
        if (tagId == 13) {
            newValue = value * 4;
        }
        return newValue;
    }

    @Override
    public boolean processCustomTag(final int tagId, Set processedIds, final int tagType, final DataReader data, final int componentCount, final int tagValueOffset) {
        // Returns false for every tag, claiming none of them as custom.
        return false;
    }

    @Override
    public boolean enterSubIfd(final int ifdId) {
        // Only id 330 pushes a new directory; true reports that it was entered, false for all
        // other ids.
        if (ifdId == 330) {
            pushDirectory(ExifSubIfdHandler.class);
            return true;
        }
        return false;
    }

    @Override
    public void onComplete(DataReader data, final int startOffset) {
        if (verbose) {
            MetadataParser.parse(parseResult.getFirstOfType(ExifInteropHandler.class));
        }

    }

    // 0x2a is the standard TIFF marker; the other values are accepted as well.
    @Override
    public void checkTiffMarker(int tiffMarkerOffset) throws TiffProcessingException {
        if (tiffMarkerOffset != 0x2a
        && tiffMarkerOffset != 0x4f52
        && tiffMarkerOffset != 0x5352
        && tiffMarkerOffset != 0x0055
        ) {

            throw new TiffProcessingException("Unexpected TIFF marker: 0x" + Integer.toHexString(tiffMarkerOffset));
        }
    }
}
