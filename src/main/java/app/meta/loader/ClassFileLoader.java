/*
 * Passes a fresh ParseResult and the stream, wrapped in an InputSource, to ClassFileParser.parse,
 * then returns that same ParseResult object.
 */
package app.meta.loader;

import app.classfile.ClassFileParser;

import java.io.InputStream;

import app.io.InputSource;

import app.parse.ParseResult;

public abstract class ClassFileLoader {

    public static ParseResult readMetadata (InputStream input)
    {
        ParseResult parser;
        parser = new ParseResult ();
        new ClassFileParser ().parse (new InputSource (input), parser);

        return parser;
    }
}
