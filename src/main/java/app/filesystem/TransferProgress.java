package app.filesystem;

import app.model2.FileEntry;

/**
 * The progress of one transfer item. The tasks write it and the progress dialog and the transfer
 * list read it; sizes are bytes, times milliseconds.
 */
public class TransferProgress {
    /** Position and length reported by a single provider operation. */
    public long total, limit, current, position;

    public FileEntry currentFile;
    public long startTime;

    /** Bytes of the whole item and bytes done. A two-pass transfer counts each byte twice. */
    public long totalSize;
    public boolean totalSizeKnown;
    public long transferredSize;
    public boolean twoPass;

    /** Files in the item and the number of the file in progress, from 1. */
    public int fileCount;
    public int fileIndex;

    /** The file in progress: its size and bytes done (doubled like totalSize), and raw bytes. */
    public long currentFileSize;
    public long currentTransferred;
    public long rawTransferred;

    /** Kept by the progress dialog to show the speed of the current file. */
    public long speed, speedTime, speedBytes;
    public String speedName = "";
}
