/*
 * Finds computers on the local network and keeps a shared, static name-to-IP cache of them.
 * scanNetwork clears the cache and builds the ranges to scan. It then starts NetBIOS discovery in
 * the background and merges Kit's current NetBIOS cache at once. Finally it starts a
 * master-browser task and an IP-range task, and every result passes through mergeFoundedInfo,
 * which updates the cache under its lock and hands the whole list to the handler.
 * scanNetworkRedfish scans the same ranges but keeps only hosts that accept a TCP connection, and
 * sends them straight to the handler without touching the cache. ipListWithHostName resolves names
 * from the cache first and falls back to DNS.
 */
package com.alrinex.fileexplorer.nbt;

import app.files.IpAddressParser;
import app.files.AppPreferences;
import app.util.MediaTypes;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.Server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NbtScanner {

    /**
     * System property naming the one host the LAN scans (this class, PortScanner and the NetBIOS
     * discovery) look at instead of the machine's own /24 ranges, e.g. "127.0.0.1"; unset: the
     * ranges of the local addresses.
     */
    public static final String SCAN_HOST_PROPERTY = "app.scan_host";

    /**
     * Shared by every instance and guarded by synchronizing on the list itself; holds at most one
     * entry per name as matched by lookupNbtInfoFromCache.
     */
    private static List<NbtInfo> cachedComputerInfo = new ArrayList<NbtInfo>();

    /**
     * Holds the most recent range-scan task so cancelScan can stop it; starting another scan
     * replaces the reference without cancelling the earlier task.
     */
    private IpScannerAsyncTask ipScanTask;

    /**
     * Clearing first means the handler sees only servers found in this round; if there are no
     * ranges, nothing else runs and the cache stays empty.
     */
    public void scanNetwork(FoundNewServersHandler handler) {
        clearNbtNameCache();
        List<String> items = ipRangesForLocal();
        if (items.size() > 0)
            scanNetwork(items, handler);
    }

    /**
     * The background NetBIOS discovery is started but not awaited, so the Kit cache merged next on
     * the calling thread may come from an earlier run. The handler can therefore get a first list
     * before either task finishes. An exception here skips every later step.
     */
    private void scanNetwork(List<String> items, FoundNewServersHandler handler) {
        try {
            backgroundScan();

            Server[] servers = Kit.getNetbiosCache();
            MediaTypes.logDebug("[Cache from Netbios] Found " + servers.length + " Servers");
            foundServersFromKit(servers, handler);

            DiscoverByMasterAsyncTask masterTask = new DiscoverByMasterAsyncTask();
            masterTask.execute(handler);

            IpScannerAsyncTask task = new IpScannerAsyncTask(items, handler, false, 0);
            task.execute();
            ipScanTask = task;
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

    /**
     * Package-level wrappers that let the nested tasks reach the private merge methods.
     */
    static void acceptKitServers(Server[] servers, FoundNewServersHandler handler) {
        foundServersFromKit(servers, handler);
    }

    static void acceptMergedInfos(NbtInfo[] infos, FoundNewServersHandler handler) {
        mergeFoundedInfo(infos, handler);
    }

    /**
     * Results are not returned here; they land in Kit's NetBIOS cache, which a later scanNetwork
     * reads through Kit.getNetbiosCache.
     */
    static class BackgroundScannerAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void ... _nothing) {
            Kit.discoverAndCacheByNetbios();
            return null;
        }
    }

    /**
     * Only the background discovery is gated by this preference; scanNetwork still reads Kit's
     * cache and starts the other two tasks.
     */
    public static void backgroundScan() {
        if (AppPreferences.isNetworkDiscoveryEnabled()) {
            MediaTypes.logDebug("Begin of background scan");
            new BackgroundScannerAsyncTask().execute();
        }
        else {
            MediaTypes.logDebug("Network discovery disabled");
        }
    }

    public static void clearNbtNameCache() {
        synchronized (cachedComputerInfo) {
            cachedComputerInfo.clear();
        }
    }

    /**
     * Runs Kit's native scan over each range; in Redfish mode a host is kept only if the TCP probe
     * to port succeeds.
     */
    static class IpScannerAsyncTask extends AsyncTask<Object, Void, NbtInfo[]> {

        private List<String> rangeList;

        private FoundNewServersHandler handler;

        private boolean testRedfishConnection;

        private int port;

        private IpScannerAsyncTask(List<String> rangeList, FoundNewServersHandler handler, boolean testRedfishConnection, int port) {
            this.rangeList = rangeList;
            this.handler = handler;
            this.testRedfishConnection = testRedfishConnection;
            this.port = port;
        }

        @Override
        protected NbtInfo[] doInBackground(Object ... _nothing) {

            List<NbtInfo> items = new ArrayList<NbtInfo>();

            // Inside the loop cancellation is checked once per found host, so hosts stop being
            // collected as soon as cancel is requested.
            if (isCancelled()) return new NbtInfo[0];

            // One try around all ranges: an exception abandons the remaining ranges, but hosts
            // already collected are still returned.
            try {
                for (String item : rangeList) {
                    MediaTypes.logDebug("[Scan IP Range]: " + item);
                    Object[] found = Kit.scanNativeImpl(item);
                    for (int i = 0; i < found.length && !isCancelled(); i++) {
                        NbtInfo info = (NbtInfo) found[i];
                        if (testRedfishConnection) {
                            if (testConnection(info.ip, port)) {
                                items.add(info);
                            }
                        } else {
                            items.add(info);
                        }
                    }

                }
            }
            catch (Exception e) {
                MediaTypes.logException(e);
            }

            if (items.size() > 0)
                return items.toArray(new NbtInfo[0]);

            return new NbtInfo[0];
        }

        /**
         * AsyncTask runs this on the UI thread and skips it for a task cancelled through cancel(),
         * so a cancelled scan delivers nothing.
         */
        @Override
        protected void onPostExecute(NbtInfo[] nbtInfos) {
            try {
                super.onPostExecute(nbtInfos);

                if (nbtInfos == null)
                    nbtInfos = new NbtInfo[0];

                MediaTypes.logDebug("[By Ip] Found " + nbtInfos.length + " Servers");

                // Redfish results replace the handler's list directly; normal results are merged
                // with servers found by the other discovery paths.
                if (testRedfishConnection) {
                    handler.updateKnownServers(nbtInfos);
                } else {
                    acceptMergedInfos(nbtInfos, handler);
                }
            }
            catch (Exception e) {
                MediaTypes.logException(e);
            }
        }

        /**
         * True only if connect completes within 1000 ms; refusal, timeout or an unresolved host
         * all yield false, and the socket is closed either way.
         */
        private boolean testConnection(String host, int port) {
            Socket socket = null;
            boolean result = false;
            try {
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(1000);
                socket.connect(new InetSocketAddress(host, port), 1000);
                result = true;
            } catch (Exception e) {
                result = false;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }

            return result;
        }
    }

    static class DiscoverByMasterAsyncTask extends AsyncTask<Object, Void, Server[]> {

        private FoundNewServersHandler handler = null;

        @Override
        protected Server[] doInBackground(Object ... _nothing) {
            // execute must be given the handler as its first argument, because onPostExecute reads
            // it from this field.
            handler = (FoundNewServersHandler) _nothing[0];

            if (isCancelled()) return null;

            try {
                return Kit.discoverByMasterBrowser();
            }
            catch (Exception e) {
                MediaTypes.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Server[] servers) {
            try {
                super.onPostExecute(servers);

                // A null from the cancel check or from an exception becomes an empty array, which
                // acceptKitServers then ignores.
                if (servers == null)
                    servers = new Server[0];

                MediaTypes.logDebug("[DiscoverByMaster] Found " + servers.length + " Servers");

                acceptKitServers(servers, handler);
            }
            catch (Exception e) {
                MediaTypes.logException(e);
            }
        }
    }

    /**
     * A null Server leaves a null slot in the array, which mergeFoundedInfo skips; a null or empty
     * input never reaches the handler.
     */
    private static void foundServersFromKit(Server[] servers, FoundNewServersHandler handler) {
        if (servers != null && servers.length > 0) {
            NbtInfo[] nbtInfo = new NbtInfo[servers.length];
            for (int i = 0; i < servers.length; i++) {
                Server newServer = servers[i];
                if (newServer != null) {
                    nbtInfo[i] = new NbtInfo();
                    nbtInfo[i].computerName = newServer.name;
                    nbtInfo[i].ip = newServer.ip;
                }
            }
            mergeFoundedInfo(nbtInfo, handler);
        }
    }

    /**
     * Returns the live shared list itself, not a copy, and does not take its lock.
     */
    public static List<NbtInfo> getCachedComputerInfo() {
        return cachedComputerInfo != null ? cachedComputerInfo : new ArrayList<NbtInfo>();
    }

    public static String ipAddressWithNetbiosName(String netbiosName) {
        if (cachedComputerInfo == null) cachedComputerInfo = new ArrayList<NbtInfo>();

        // Holding the lock keeps a concurrent merge from changing the list while it is being
        // searched.
        synchronized (cachedComputerInfo) {
            NbtInfo info = lookupNbtInfoFromCache(netbiosName);
            if (info != null)
                return info.ip;
        }
        return null;
    }

    /**
     * Order of attempts: a literal IP is returned unchanged, then the cache is tried for the name,
     * then for its ".local"-toggled variant, then DNS for each in the same order. The first hit
     * wins, so the list has at most one address and is empty on failure. Example: "NAS.local"
     * tries the cache with "nas.local", whose lookup also matches a cached "NAS".
     */
    public static List<String> ipListWithHostName(String serverName) {
        List<String> result = new ArrayList<String>();

        if (serverName == null || serverName.equals(""))
            return new ArrayList<String>();

        if (IpAddressParser.isIpAddress(serverName)) {
            result.add(serverName);
            return result;
        }

        // Try the name both with and without the ".local" suffix
        String serverName2 = null;
        // 6 is the length of ".local"; for example, "printer.LOCAL" becomes "printer" and
        // "printer" becomes "printer.local".
        if (serverName.toLowerCase().endsWith(".local"))
            serverName2 = serverName.substring(0, serverName.length() - 6);
        else
            serverName2 = serverName + ".local";

        String item;
        item = ipAddressWithNetbiosName(serverName.toLowerCase());
        if (item != null && !item.equals("")) {
            result.add(item);
            return result;
        }

        item = ipAddressWithNetbiosName(serverName2.toLowerCase());
        if (item != null && !item.equals("")) {
            result.add(item);
            return result;
        }

        // InetAddress.getByName can block on a network lookup, and its failure is turned into a
        // null address so the variant gets its own try.
        InetAddress address = null;
        try {
            address = InetAddress.getByName(serverName);
            item = address.getHostAddress();
        } catch (Exception e) {
            address = null;
            item = null;
        }

        if (address == null) {
            try {
                address = InetAddress.getByName(serverName2);
                item = address.getHostAddress();
            } catch (Exception e) {
                address = null;
                item = null;
            }
        }

        if (address != null && item != null) {
            result.add(item);
        }

        return result;
    }

    private List<String> ipRangesForLocal() {
        List<String> localIps = MediaTypes.getLocalIpAddressList();
        List<String> ranges = new ArrayList<String>(localIps.size());
        String scanHost = System.getProperty(SCAN_HOST_PROPERTY, "");
        if (!MediaTypes.isEmpty(scanHost)) {
            ranges.add(scanHost);
            return ranges;
        }
        for (String localIp : localIps) {
            String[] segments = localIp.split("\\.");
            if (segments.length == 4) {
                segments[3] = "0/24";
                ranges.add(TextUtils.join(".", segments));
            }
        }
        return ranges;
    }

    /**
     * The caller must hold the cache lock. Matching ignores case, and a query ending in ".local"
     * also matches the bare name; a query "nas", however, does not match a cached "nas.local". The
     * first match wins.
     */
    private static NbtInfo lookupNbtInfoFromCache(String item) {
        String item2 = null;
        if (item.toLowerCase().endsWith(".local"))
            item2 = item.substring(0, item.length() - 6);
        else
            item2 = null;

        NbtInfo result = null;
        for (NbtInfo info : cachedComputerInfo) {
            String name = info.computerName;
            if (name.equalsIgnoreCase(item) || (item2 != null && item2.equalsIgnoreCase(name))) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * An existing name gets its IP replaced only by a non-null, different one. A new name is added
     * as the given object itself. The handler is called once per non-empty batch, with a snapshot
     * of the whole cache, even if nothing changed.
     */
    private static void mergeFoundedInfo(NbtInfo[] nbtInfos, FoundNewServersHandler handler) {
        if (cachedComputerInfo == null) cachedComputerInfo = new ArrayList<NbtInfo>();

        if (nbtInfos != null && nbtInfos.length > 0) {
            synchronized (cachedComputerInfo) {
                for (NbtInfo newInfo : nbtInfos) {
                    if (newInfo == null) continue;
                    NbtInfo item = lookupNbtInfoFromCache(newInfo.computerName);
                    if (item != null) {
                        if (newInfo.ip != null && !newInfo.ip.equalsIgnoreCase(item.ip)) {
                            MediaTypes.logDebug("Update table for " + item.computerName + "(" + item.ip + "->" + newInfo.ip + ")");
                            item.ip = newInfo.ip;
                        }
                        else {
                            MediaTypes.logDebug("Ignored exist " + item.computerName + "(" + item.ip + "->" + newInfo.ip + ")");
                        }
                    } else {
                        MediaTypes.logDebug("Add new server into table:" + newInfo.computerName + ":" + newInfo.ip);
                        cachedComputerInfo.add(newInfo);
                    }
                }

                // The handler runs while the cache lock is held, so it runs before any other merge
                // can proceed.
                handler.updateKnownServers(cachedComputerInfo.toArray(new NbtInfo[0]));
            }
        }
    }

    /**
     * Stops only the range-scan task; the NetBIOS and master-browser tasks keep running and still
     * merge into the cache.
     */
    public void cancelScan() {
        if (ipScanTask != null) {
            ipScanTask.cancel(true);
        }
    }

    /**
     * Neither clears the cache nor starts the NetBIOS tasks; only hosts reachable on the fixed
     * port 20445 are reported.
     */
    public void scanNetworkRedfish(FoundNewServersHandler handler) {
        List<String> items = ipRangesForLocal();
        if (items.size() > 0) {
            IpScannerAsyncTask task = new IpScannerAsyncTask(items, handler, true, 20445);
            task.execute();
            ipScanTask = task;
        }
    }
}
