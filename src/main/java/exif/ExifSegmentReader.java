/*
 * Finds EXIF payloads in APP1 segments and hands their TIFF structure to a TiffReader, with an
 * ExifTiffHandler receiving the callbacks. process checks each segment for the six-byte EXIF
 * header and starts parsing just past it. processTiff, processTiffAt and processTiffWith are
 * nested entry points: the first two default the start offset to 0 and the custom parent directory
 * to null. Parse and I/O failures are printed to standard error and not rethrown, so callers get
 * no exception.
 */
package exif;

import java.io.IOException;
import java.util.Collections;

import jpeg.metadata.SegmentHandler;
import jpeg.metadata.SegmentType;
import metadata.Directory;
import metadata.ParseResult;
import reader.ByteArrayReader;
import reader.DataReader;
import tiff.TiffProcessingException;
import tiff.TiffReader;

public class ExifSegmentReader implements SegmentHandler {

    /**
     * Never changed here, so every handler built below gets true and runs the interop parse on
     * completion.
     */
    private boolean verbose = true;

    @Override
    public Iterable getSegmentTypes() {
        return Collections.singletonList(SegmentType.APP1);
    }

    @Override
    public void process(Iterable segmentData, ParseResult parseResult, SegmentType segmentType) {
        for (byte[] app1 : (Iterable<byte[]>) segmentData) {
            // Segments shorter than the header are skipped, so the six-byte String read below
            // cannot run past the array.
            if (app1.length < 6)
                continue;
            String header = new String(app1, 0, 6);
            if (header.equals("Exif\0\0")) {
                // Offset 6 starts the TIFF read just after the header bytes.
                processTiffAt(new ByteArrayReader(app1), parseResult, 6);
            }
        }
    }

    public void processTiff(DataReader data, ParseResult parseResult) {
        processTiffAt(data, parseResult, 0);
    }

    public void processTiffAt(DataReader data, ParseResult parseResult, int offset) {
        processTiffWith(data, parseResult, offset, null);
    }

    /**
     * A non-null customExifHandler becomes the parent of the handler's first directory.
     */
    public void processTiffWith(DataReader data, ParseResult parseResult, int offset, Directory customExifHandler) {
        try {
            TiffReader tiffSegmentReader = new TiffReader();
            ExifTiffHandler exifHandler = new ExifTiffHandler(parseResult, verbose, customExifHandler);
            tiffSegmentReader.read(data, exifHandler, offset);
        } catch (TiffProcessingException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

}
