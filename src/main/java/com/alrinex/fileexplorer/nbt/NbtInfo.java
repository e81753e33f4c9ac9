package com.alrinex.fileexplorer.nbt;

/**
 * A server found on the local network: its address, the name to show (the NetBIOS name, or the
 * address when it has none) and the TCP port it answered on (0 for NetBIOS finds).
 */
public class NbtInfo {
    public String ip;
    public String computerName;
    public int port;
}
