package com.alrinex.ndklibs;

/**
 * A computer found by the NetBIOS discovery: its NetBIOS name and IPv4 address.
 */
public class Server {
	public String name;
	public String ip;

	public Server(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}
}
