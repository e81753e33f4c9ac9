package com.alrinex.ndklibs;

/**
 * Called by Kit while a transfer runs, with the bytes done so far and the total (0 when the total
 * is not known). Returning false stops the transfer.
 */
public interface ProgressHandler {
	boolean handler(long current, long total);
}
