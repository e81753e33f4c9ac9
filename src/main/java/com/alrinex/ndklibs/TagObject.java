package com.alrinex.ndklibs;

/**
 * Tags read by TagLib from the start of an audio file. artworkData holds the embedded cover
 * picture as stored in the file (JPEG or PNG bytes), or null when there is none.
 */
public class TagObject {
	public byte[] artworkData;
}
