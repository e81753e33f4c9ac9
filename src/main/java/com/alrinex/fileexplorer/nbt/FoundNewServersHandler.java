package com.alrinex.fileexplorer.nbt;

/**
 * Told about servers found by a scan; called on the main thread.
 */
public interface FoundNewServersHandler {
    void updateKnownServers(NbtInfo[] servers);
}
