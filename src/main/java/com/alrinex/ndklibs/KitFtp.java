/*
 * Wraps one commons-net FTP or FTPS connection as a Kit.Transport. The constructor connects,
 * checks the greeting, logs in, switches a TLS session to encrypted data connections, and sets
 * binary mode and passive or active transfers. It then records the login folder, against which abs
 * resolves relative paths, and whether the server offers MLST. Operations run on this single
 * connection and throw Kit.KitException with the server's last reply when refused; streams from
 * openRead and openWrite hold a transfer open and must be closed, completing the pending command,
 * before the next command is sent.
 */
package com.alrinex.ndklibs;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * FTP connection (commons-net): protocol 1 plain, 2 explicit TLS (AUTH TLS), 3 implicit TLS.
 * Listing times are milliseconds (FtpFileSystem takes them as they are).
 */
final class KitFtp extends Kit.Transport {

	private final FTPClient ftp;
	private final String home;
	private final boolean mlsd;

	KitFtp(Config config) throws Exception {
		String charset = config.serverCharset == null || config.serverCharset.isEmpty() ? "UTF-8" : config.serverCharset;
		if (config.protocol == 2 || config.protocol == 3) {
			// The second argument selects implicit TLS for protocol 3, where the socket is
			// encrypted from the start; protocol 2 negotiates TLS after connecting.
			FTPSClient ftps = new FTPSClient("TLS", config.protocol == 3);
			ftps.setTrustManager(config.trustServer ? TrustManagerUtils.getAcceptAllTrustManager() : systemTrustManager());
			// tlsver 13 allows only TLS 1.3; any other value also allows 1.2.
			ftps.setEnabledProtocols(config.tlsver == 13 ? new String[]{"TLSv1.3"} : new String[]{"TLSv1.3", "TLSv1.2"});
			ftp = ftps;
		} else {
			ftp = new FTPClient();
		}
		ftp.setControlEncoding(charset);
		if (charset.equalsIgnoreCase("UTF-8")) {
			ftp.setAutodetectUTF8(true);
		}
		ftp.setConnectTimeout(20000);
		ftp.setDefaultTimeout(60000);
		ftp.setDataTimeout(Duration.ofSeconds(60));
		ftp.setListHiddenFiles(true);
		// A port of zero or less picks the standard one: 990 for implicit TLS, 21 otherwise.
		int port = config.port > 0 ? (int) config.port : (config.protocol == 3 ? 990 : 21);
		ftp.connect(KitNetbios.resolve(config.host), port);
		// Any failure after the socket is open closes it before rethrowing, so a failed
		// constructor leaves no connection behind.
		try {
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new Kit.KitException("Server refused the connection: " + ftp.getReplyString().trim());
			}
			String user = config.username == null || config.username.isEmpty() ? "anonymous" : config.username;
			String password = config.password == null ? "" : config.password;
			// An empty user name logs in anonymously, with guest@ as the password when none is
			// given.
			if (user.equals("anonymous") && password.isEmpty()) {
				password = "guest@";
			}
			if (!ftp.login(user, password)) {
				throw new Kit.KitException("Login Denied: " + ftp.getReplyString().trim());
			}
			// PBSZ 0 followed by PROT P asks the server to encrypt data connections as well as the
			// control connection.
			if (ftp instanceof FTPSClient) {
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.setBufferSize(Kit.CHUNK);
			if (config.usePassiveMode) {
				ftp.enterLocalPassiveMode();
			} else {
				ftp.enterLocalActiveMode();
			}
			String pwd = ftp.printWorkingDirectory();
			// home backs abs; / is used when the server reports no working folder.
			home = pwd == null || pwd.isEmpty() ? "/" : pwd;
			mlsd = ftp.hasFeature("MLST");
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private static TrustManager systemTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return manager;
			}
		}
		return TrustManagerUtils.getValidateServerCertificateTrustManager();
	}

	/** Absolute path without a trailing "/"; "" is the login folder. */
	private String abs(String path) {
		String p = path == null ? "" : path;
		if (!p.startsWith("/")) {
			// Example with home /pub: docs/ becomes /pub/docs, an empty path becomes /pub, and /
			// stays / because the loop keeps one character.
			p = home.endsWith("/") ? home + p : home + "/" + p;
		}
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private Kit.KitException failure(String what) {
		return new Kit.KitException(what + ": " + ftp.getReplyString().trim());
	}

	/** MLSD where the server has it (exact names and times), else LIST -a; all forces LIST -a (hidden files too). */
	private FTPFile[] listFiles(String dir, boolean all) throws IOException {
		// Changing into the folder first reports a missing folder as such, and both listing calls
		// then list the current working folder.
		if (!ftp.changeWorkingDirectory(dir)) {
			throw failure("Cannot open folder " + dir);
		}
		return mlsd && !all ? ftp.mlistDir() : ftp.listFiles();
	}

	@Override
	FileMeta[] list(String path) throws Exception {
		String dir = abs(path);
		FTPFile[] files = listFiles(dir, false);
		String pwd = ftp.printWorkingDirectory();
		if (pwd == null || pwd.isEmpty()) pwd = dir;
		List<FileMeta> result = new ArrayList<>();
		for (FTPFile file : files) {
			if (file == null) continue;
			FileMeta meta = new FileMeta();
			meta.name = file.getName();
			meta.rawString = file.getRawListing();
			meta.pwd = pwd;
			if (meta.name == null) {
				// FtpFileSystem parses the raw line itself
				result.add(meta);
				continue;
			}
			if (meta.name.equals(".") || meta.name.equals("..")) continue;
			meta.isDirectory = file.isDirectory();
			// Folders get size 0, and an unknown size of -1 is clamped to 0.
			meta.fileSize = file.isDirectory() ? 0 : Math.max(0, file.getSize());
			if (file.getTimestamp() != null) {
				meta.modificationTime = file.getTimestamp().getTimeInMillis();
			}
			if (file.isSymbolicLink() && file.getLink() != null) {
				meta.symLink = file.getLink();
			}
			result.add(meta);
		}
		return result.toArray(new FileMeta[0]);
	}

	@Override
	void mkdir(String path) throws Exception {
		if (!ftp.makeDirectory(abs(path))) {
			throw failure("Cannot create folder");
		}
	}

	@Override
	void rename(String from, String to) throws Exception {
		if (!ftp.rename(abs(from), abs(to))) {
			throw failure("Cannot rename");
		}
	}

	@Override
	void deleteFile(String path) throws Exception {
		if (!ftp.deleteFile(abs(path))) {
			throw failure("Cannot delete");
		}
	}

	@Override
	void deleteFolder(String path) throws Exception {
		String dir = abs(path);
		if (ftp.removeDirectory(dir)) {
			return;
		}
		// not empty: remove what is left (hidden files included), then the folder
		for (FTPFile file : listFiles(dir, true)) {
			if (file == null || file.getName() == null || file.getName().equals(".") || file.getName().equals("..")) {
				continue;
			}
			String child = dir.endsWith("/") ? dir + file.getName() : dir + "/" + file.getName();
			if (file.isDirectory()) {
				deleteFolder(child);
			} else {
				deleteFile(child);
			}
		}
		// The recursive calls leave the working folder inside dir or below it, so moving to home
		// first avoids asking the server to remove the folder it stands in.
		ftp.changeWorkingDirectory(home);
		if (!ftp.removeDirectory(dir)) {
			throw failure("Cannot delete folder");
		}
	}

	@Override
	void setTimes(String path, double create, double write) throws Exception {
		// write is in seconds, as the multiplication by 1000 shows; zero or less means there is no
		// time to set, and create is not used.
		if (write <= 0) return;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// servers without MFMT just keep their own time
		ftp.setModificationTime(abs(path), format.format(new Date((long) (write * 1000))));
	}

	@Override
	long size(String path) throws Exception {
		// SIZE is tried first; a missing or non-numeric reply falls back to MLST when the server
		// offers it, and -1 means the size is unknown.
		String size = ftp.getSize(abs(path));
		if (size != null) {
			try {
				return Long.parseLong(size.trim());
			} catch (NumberFormatException e) {
				// fall through
			}
		}
		if (mlsd) {
			FTPFile file = ftp.mlistFile(abs(path));
			if (file != null && file.getSize() >= 0) return file.getSize();
		}
		return -1;
	}

	@Override
	InputStream openRead(String path, long offset) throws Exception {
		ftp.setRestartOffset(offset);
		InputStream in = ftp.retrieveFileStream(abs(path));
		if (in == null) {
			// Clearing the offset keeps a failed start from carrying it into the next transfer.
			ftp.setRestartOffset(0);
			throw failure("Cannot read " + path);
		}
		return new FilterInputStream(in) {
			boolean closed;

			@Override
			public void close() throws IOException {
				// The flag makes close run once, since a second completePendingCommand would wait
				// for a reply that never comes.
				if (closed) return;
				closed = true;
				try {
					super.close();
					// after an early close the server answers 426, which is fine here
					ftp.completePendingCommand();
				} catch (IOException e) {
					// broken is set when the transfer cannot be finished cleanly, then the error
					// is passed on.
					broken = true;
					throw e;
				}
			}
		};
	}

	@Override
	OutputStream openWrite(String path, long offset) throws Exception {
		ftp.setRestartOffset(offset);
		OutputStream out = ftp.storeFileStream(abs(path));
		if (out == null) {
			ftp.setRestartOffset(0);
			throw failure("Cannot write " + path);
		}
		return new FilterOutputStream(out) {
			boolean closed;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writing the array straight through avoids FilterOutputStream's default, which
				// writes one byte at a time.
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				if (closed) return;
				closed = true;
				boolean done;
				try {
					super.close();
					done = ftp.completePendingCommand();
				} catch (IOException e) {
					broken = true;
					throw e;
				}
				// A negative final reply after the upload becomes an error carrying that reply.
				if (!done) {
					throw failure("Upload failed");
				}
			}
		};
	}

	@Override
	boolean isConnected() {
		return ftp.isConnected();
	}

	@Override
	void close() {
		// Logout is tried only while connected and disconnect always; errors are ignored so close
		// also works on the half-open connection left by a failing constructor.
		try {
			if (ftp.isConnected()) {
				ftp.logout();
			}
		} catch (Exception e) {
			// ignore
		}
		try {
			ftp.disconnect();
		} catch (Exception e) {
			// ignore
		}
	}
}
