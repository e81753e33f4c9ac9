/*
 * Finds Adobe payloads among the APPE segments of a JPEG and decodes each into its own
 * AdobeJpegDirectory in the metadata. readJpegSegments filters the candidate segments, and
 * readSegment decodes the fixed field layout.
 */
package jpeg.metadata2;

import java.io.IOException;
import java.util.Collections;

import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;

import com.drew.lang.SequentialByteArrayReader;
import com.drew.lang.SequentialReader;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;

/**
 * Reads Adobe APPE segments from JPEG data and stores them into AdobeJpegDirectory objects.
 */
public class AdobeJpegReader implements JpegSegmentMetadataReader {

    @Override
    public void readJpegSegments(Iterable segments, Metadata metadata, JpegSegmentType segmentType) {
        for(byte[] segmentBytes : (Iterable<byte[]>) segments) {
            // The layout is a fixed 12 bytes: 5 for the identifier, three 16-bit fields (6), and
            // one 8-bit field (1). Segments of any other length, or without the identifier, are
            // skipped. This check ignores case, but readSegment then requires the exact spelling.
            if (segmentBytes.length == 12 && "Adobe".equalsIgnoreCase(new String(segmentBytes, 0, 5))) {
                this.readSegment((SequentialReader)(new SequentialByteArrayReader(segmentBytes)), metadata);
            }
        }
    }

    @Override
    public Iterable getSegmentTypes() {
        return (Iterable)Collections.singletonList(JpegSegmentType.APPE);
    }


    public void readSegment(final SequentialReader reader, Metadata result)
    {
        final Directory directory = new AdobeJpegDirectory();
        // Added before parsing so that a header or read error is still recorded on a directory in
        // the result.
        result.addDirectory(directory);
        try {
            // Multi-byte fields are read low byte first.
            reader.setMotorolaByteOrder(false);

            final String tagIdentifier = reader.getString(5);
            if (!tagIdentifier.equals("Adobe")) {
                directory.addError("Invalid Adobe JPEG data header.");
                return;
            }

            directory.setInt(AdobeJpegDirectory.TAG_DCT_ENCODE_VERSION, reader.getUInt16());
            directory.setInt(AdobeJpegDirectory.TAG_APP14_FLAGS_0, reader.getUInt16());
            directory.setInt(AdobeJpegDirectory.TAG_APP14_FLAGS_1, reader.getUInt16());
            directory.setInt(AdobeJpegDirectory.TAG_COLOR_TRANSFORM, reader.getUInt8());
        } catch (IOException me) {
            directory.addError("IO exception processing data: " + me.getMessage());
        }
    }
}
