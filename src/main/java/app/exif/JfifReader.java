/*
 * Checks each APP0 segment for the JFIF signature in its first four bytes and fills a new
 * JfifDirectory from fixed offsets in each match. a walks the segments passed in for the type that
 * b declares, wraps each match in v.b_2 and passes it to readSegment.
 */
package app.exif;

import java.io.IOException;
import java.util.Collections;

import jpeg.metadata.d;
import jpeg.metadata.f_2;

import v.h_2;

/**
 * Reads JFIF data stored within the JPEG APP0 segment.
 */
public class JfifReader implements d
{
    @Override
    public void a(final Iterable segments, final w.b_2 metadata, f_2 segmentType)
    {
        for (final byte[] segmentBytes : (Iterable<byte[]>) segments) {
            // The length check comes first, so a segment shorter than four bytes is skipped before
            // the signature is read.
            if (segmentBytes.length >= 4 && "JFIF".equals(new String(segmentBytes, 0, 4)))
                readSegment(new v.b_2(segmentBytes), metadata);
        }
    }

    @Override
    public Iterable b()
    {
        return Collections.singletonList(f_2.APP0);
    }

    public void readSegment(final h_2 reader, final w.b_2 metadata)
    {
        final w.a_2 directory = new JfifDirectory();

        // add directory before attempting to extract data, so it's there even if we have a short data sequence
        metadata.a(directory);

        try {
            // Offsets count from the segment start, where bytes 0 to 3 hold the signature. Reads
            // stop at the first one that throws, so the tags set before it remain.
            directory.w(JfifDirectory.TAG_JFIF_VERSION, reader.o(5));
            directory.w(JfifDirectory.TAG_JFIF_UNITS, reader.q(7));
            directory.w(JfifDirectory.TAG_JFIF_X_RESOLUTION, reader.o(8));
            directory.w(JfifDirectory.TAG_JFIF_Y_RESOLUTION, reader.o(10));
            directory.w(JfifDirectory.TAG_JFIF_THUMBNAIL_WIDTH, reader.q(12));
            directory.w(JfifDirectory.TAG_JFIF_THUMBNAIL_HEIGHT, reader.q(13));
        } catch (IOException ex) {
            // Because the directory was already added, a short segment still leaves it in the
            // metadata, holding this error message and any tags read so far.
            directory.a(ex.getMessage());
        }
    }
}
