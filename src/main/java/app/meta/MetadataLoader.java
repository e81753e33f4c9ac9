/*
 * Reads GIF metadata from a stream: a fresh Metadata is passed to a GifReader over a StreamReader
 * wrapper, then returned.
 */
package app.meta;

import com.drew.metadata.gif.GifReader;

import java.io.InputStream;

import com.drew.lang.StreamReader;

import com.drew.metadata.Metadata;

public abstract class MetadataLoader {

    public static Metadata readMetadata (InputStream input)
    {
        Metadata parser;
        parser = new Metadata ();
        new GifReader ().extract (new StreamReader (input), parser);

        return parser;
    }
}
