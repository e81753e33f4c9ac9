package com.alrinex.ndklibs;

import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.util.MediaTypes;
import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbFile;

/**
 * NetBIOS discovery (jcifs): node status queries to single hosts, the master-browser name query
 * and the browse list. When the scan setting (NbtScanner.SCAN_HOST_PROPERTY) names a host, only
 * that host is asked and nothing is broadcast.
 */
final class KitNetbios {

	private static final Map<String, Server> cache = new LinkedHashMap<>();
	private static boolean configured;

	private KitNetbios() {
	}

	private static synchronized void configure() {
		if (configured) return;
		configured = true;
		jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "1000");
		jcifs.Config.setProperty("jcifs.netbios.retryCount", "1");
		jcifs.Config.setProperty("jcifs.netbios.soTimeout", "5000");
		jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
		jcifs.Config.setProperty("jcifs.smb.client.soTimeout", "5000");
	}

	private static String scanHost() {
		String host = System.getProperty(NbtScanner.SCAN_HOST_PROPERTY, "");
		return host == null || host.trim().isEmpty() ? null : host.trim();
	}

	/** Address for a host name: DNS, then names found by the scans, then a NetBIOS query. */
	static String resolve(String host) {
		try {
			InetAddress.getByName(host);
			return host;
		} catch (Exception e) {
			// not a DNS name
		}
		synchronized (cache) {
			for (Server server : cache.values()) {
				if (server.name != null && server.name.equalsIgnoreCase(host)) return server.ip;
			}
		}
		String ip = NbtScanner.ipAddressWithNetbiosName(host);
		if (ip != null) return ip;
		if (scanHost() == null) {
			try {
				configure();
				return NbtAddress.getByName(host).getHostAddress();
			} catch (Exception e) {
				// give the name back as it is
			}
		}
		return host;
	}

	/** The NetBIOS computer name of ip (its unique file-server or workstation name), or null. */
	private static String nodeName(String ip) {
		try {
			configure();
			NbtAddress[] names = NbtAddress.getAllByAddress(ip);
			String workstation = null;
			for (NbtAddress name : names) {
				if (name.isGroupAddress()) continue;
				if (name.getNameType() == 0x20) return name.getHostName();
				if (name.getNameType() == 0x00 && workstation == null) workstation = name.getHostName();
			}
			return workstation;
		} catch (Exception e) {
			return null;
		}
	}

	private static List<String> hosts(String range) {
		List<String> hosts = new ArrayList<>();
		String text = range.trim();
		int slash = text.indexOf('/');
		if (slash < 0) {
			hosts.add(text);
			return hosts;
		}
		String[] parts = text.substring(0, slash).split("\\.");
		int bits = Integer.parseInt(text.substring(slash + 1));
		if (parts.length != 4 || bits < 24 || bits > 32) {
			return hosts;
		}
		long base = 0;
		for (String part : parts) {
			base = (base << 8) | (Integer.parseInt(part) & 0xFF);
		}
		long count = 1L << (32 - bits);
		base &= ~(count - 1);
		for (long i = 0; i < count; i++) {
			long a = base + i;
			int last = (int) (a & 0xFF);
			if (count > 2 && (last == 0 || last == 255)) continue;
			hosts.add(((a >> 24) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + last);
		}
		return hosts;
	}

	/** The scan setting is applied by the callers: NbtScanner's ranges and discoverAndCache. */
	static Object[] scan(String range) {
		List<String> hosts = hosts(range);
		List<NbtInfo> found = new ArrayList<>();
		if (hosts.isEmpty()) return new Object[0];
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(32, hosts.size()));
		try {
			List<Future<String>> names = new ArrayList<>();
			for (String host : hosts) {
				names.add(pool.submit(() -> nodeName(host)));
			}
			for (int i = 0; i < hosts.size(); i++) {
				String name;
				try {
					name = names.get(i).get(30, TimeUnit.SECONDS);
				} catch (Exception e) {
					name = null;
				}
				if (name == null) continue;
				NbtInfo info = new NbtInfo();
				info.ip = hosts.get(i);
				info.computerName = name;
				found.add(info);
				remember(new Server(name, info.ip));
			}
		} finally {
			pool.shutdownNow();
		}
		return found.toArray();
	}

	private static void remember(Server server) {
		synchronized (cache) {
			cache.put(server.name.toLowerCase(), server);
		}
	}

	static void discoverAndCache() {
		String only = scanHost();
		if (only != null) {
			scan(only);
			return;
		}
		try {
			configure();
			// every master browser answers the __MSBROWSE__ group name
			NbtAddress[] browsers = NbtAddress.getAllByName(NbtAddress.MASTER_BROWSER_NAME, 0x01, null, null);
			for (NbtAddress browser : browsers) {
				String ip = browser.getHostAddress();
				String name = nodeName(ip);
				if (name != null) remember(new Server(name, ip));
			}
		} catch (Exception e) {
			MediaTypes.logDebug("NetBIOS discovery: " + e.getMessage());
		}
	}

	static Server[] getCache() {
		synchronized (cache) {
			return cache.values().toArray(new Server[0]);
		}
	}

	/** Servers of the browse lists of all workgroups (SMB1 browsing); none when the scan is pinned to one host. */
	static Server[] discoverByMasterBrowser() {
		if (scanHost() != null) return new Server[0];
		List<Server> servers = new ArrayList<>();
		try {
			configure();
			for (SmbFile workgroup : new SmbFile("smb://").listFiles()) {
				try {
					for (SmbFile computer : workgroup.listFiles()) {
						if (computer.getType() != SmbFile.TYPE_SERVER) continue;
						String name = computer.getName();
						if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
						try {
							servers.add(new Server(name, NbtAddress.getByName(name).getHostAddress()));
						} catch (Exception e) {
							// not reachable by name
						}
					}
				} catch (Exception e) {
					// this workgroup's browser does not answer
				}
			}
		} catch (Exception e) {
			MediaTypes.logDebug("Master browser: " + e.getMessage());
		}
		for (Server server : servers) {
			remember(server);
		}
		return servers.toArray(new Server[0]);
	}
}
