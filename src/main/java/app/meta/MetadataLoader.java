package app.meta;

import app.gif.GifHeaderParser;

import java.io.InputStream;

import app.io.InputSource;

import app.parse.ParseResult;

public abstract class MetadataLoader {

    /**
     * Runs the GIF header parser over the stream and returns the filled result.
     */
    public static ParseResult readMetadata (InputStream input)
    {
        ParseResult parser;
        parser = new ParseResult ();
        new GifHeaderParser ().parse (new InputSource (input), parser);

        return parser;
    }
}
