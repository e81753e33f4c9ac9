/*
 * Parses a RIFF stream into a ParseResult: the reader walks the input and passes what it finds to
 * a handler built over the result, which is returned once parsing ends.
 */
package parser;

import L.ParseHandler;
import app.riff.RiffFormatException;
import app.riff.RiffReader;
import java.io.IOException;
import java.io.InputStream;
import v.InputSource;
import w.ParseResult;

public abstract class StreamParser {
	public static ParseResult parse(InputStream inputStream) throws IOException, RiffFormatException {
		ParseResult result = new ParseResult();
		InputSource inputSource = new InputSource(inputStream);
		ParseHandler parseHandler = new ParseHandler(result);
		RiffReader riffReader = new RiffReader();
		// Read and format errors propagate to the caller, so no partly filled result is returned.
		riffReader.parse(inputSource, parseHandler);
		return result;
	}
}
