package com.alrinex.ndklibs;

/**
 * An open remote file, from Kit.openFile until Kit.closeFile. file_size is the size of the file
 * when it was opened.
 */
public class FileHandle {
	public long file_size;

	// the connection the file was opened on and its open reader; only Kit uses them
	Kit.Transport transport;
	Kit.RandomReader reader;
}
