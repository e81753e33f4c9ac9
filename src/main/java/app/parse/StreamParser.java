/*
 * Wraps the stream in an InputSource, has a new ContentParser fill a fresh ParseResult, and
 * returns that result.
 */
package app.parse;

import app.parser.ContentParser;

import java.io.InputStream;

import app.source.InputSource;

import app.result.ParseResult;

public abstract class StreamParser {

	static public ParseResult parse(InputStream is) {
		ParseResult result = new ParseResult();
		ContentParser parser = new ContentParser();
        InputSource input;

		input=new InputSource(is);
 		parser.parse(input, result);
        return result;
    }

}
