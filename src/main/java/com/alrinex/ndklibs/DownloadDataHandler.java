package com.alrinex.ndklibs;

import java.nio.ByteBuffer;

/**
 * Receives downloaded data chunk by chunk. data holds the chunk (read it with get), current is the
 * number of bytes delivered including this chunk, total the number asked for. Returning false
 * stops the download.
 */
public interface DownloadDataHandler {
	boolean handler(ByteBuffer data, long current, long total);
}
