/*
 * Runs Parser over the stream and returns the ParseResult it filled.
 */
package app.parse2;

import parser.Parser;

import java.io.InputStream;

import input.InputSource;

import result.ParseResult;

public abstract class StreamParser {
	public static ParseResult parse(final InputStream inputStream) {
		final ParseResult xmlDoc = new ParseResult();
		final Parser parser = new Parser();
		parser.parse(new InputSource(inputStream), xmlDoc);
		return xmlDoc;
	}
}
