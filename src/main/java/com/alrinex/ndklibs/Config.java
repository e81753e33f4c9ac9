package com.alrinex.ndklibs;

/**
 * Plain mutable settings holder; fields are public and unchecked, so callers fill in host and
 * credentials.
 */
public class Config {
	// Host Connection
	public String host;
	public int protocol = 0;
	public boolean usePassiveMode = true;
	public long port;
	public boolean disableLargeMtuTransfer;

	// Server Setting
	public String workstation;
	public String serverCharset = "UTF-8";
	public String rootPath = "/";
	@SuppressWarnings("SpellCheckingInspection")
	public String domain;
	public String username;
	public String password;
	public String keyPath = "";
	public boolean disableExtendSecurity;

	// TLS
	public int tlsver = 12;
	// accept the server's certificate (FTPS) or host key (SFTP) without checking it
	public boolean trustServer;

}
