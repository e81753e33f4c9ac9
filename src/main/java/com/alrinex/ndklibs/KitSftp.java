/*
 * Connects to an SFTP server through JSch and carries out the Kit.Transport file operations over
 * one session and one SFTP channel, both opened by the constructor and kept for the object's life.
 * The constructor sets up authentication, connects the session, then opens the channel, and it
 * disconnects the session again if any step after the session connect throws. Each path operation
 * first normalises its path with strip, and list and deleteFolder build child paths with child.
 * isConnected reports true only while both session and channel are up, and close disconnects the
 * channel before the session.
 */
package com.alrinex.ndklibs;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * SFTP connection (JSch), with a password or a private key (keyPath; the password is then also
 * the key's passphrase). Listing times are seconds. An unknown host key is refused unless
 * Config.trustServer is set.
 */
final class KitSftp extends Kit.Transport {

	private final Session session;
	private final ChannelSftp channel;

	KitSftp(Config config) throws Exception {
		JSch jsch = new JSch();
		// A null password becomes the empty string, so the later isEmpty checks decide whether a
		// password or passphrase is offered at all.
		String password = config.password == null ? "" : config.password;
		boolean useKey = config.keyPath != null && !config.keyPath.isEmpty();
		if (useKey) {
			// An empty password passes a null passphrase, so the key is loaded as if it had none.
			jsch.addIdentity(config.keyPath, password.isEmpty() ? null : password.getBytes(StandardCharsets.UTF_8));
		}
		// A missing or empty username falls back to "guest".
		String user = config.username == null || config.username.isEmpty() ? "guest" : config.username;
		// A port of 0 or below selects the standard SSH port 22.
		int port = config.port > 0 ? (int) config.port : 22;
		session = jsch.getSession(user, KitNetbios.resolve(config.host), port);
		// With "yes", JSch refuses a host key it does not already know; trustServer switches this
		// to "no" so any host key is accepted.
		session.setConfig("StrictHostKeyChecking", config.trustServer ? "no" : "yes");
		session.setConfig("PreferredAuthentications",
				useKey ? "publickey,keyboard-interactive,password" : "password,keyboard-interactive");
		if (!password.isEmpty()) {
			session.setPassword(password);
		}
		session.setUserInfo(new Login(password));
		// Sends a keep-alive every 30000 ms, which is 30 seconds.
		session.setServerAliveInterval(30000);
		// Waits at most 20000 ms (20 s) for the session; the channel below gets the same limit.
		session.connect(20000);
		try {
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(20000);
			String charset = config.serverCharset;
			// The encoding is only changed for a non-empty charset other than UTF-8, and a server
			// that rejects the change keeps its own encoding.
			if (charset != null && !charset.isEmpty() && !charset.equalsIgnoreCase("UTF-8")) {
				try {
					channel.setFilenameEncoding(charset);
				} catch (SftpException e) {
					// servers of SFTP version 4 and later always use UTF-8
				}
			}
		} catch (Exception e) {
			// Without this, a failed channel would leave the connected session open, because the
			// constructor then returns no object to close.
			session.disconnect();
			throw e;
		}
	}

	/** Answers keyboard-interactive prompts with the password. */
	private static final class Login implements UserInfo, UIKeyboardInteractive {
		private final String password;

		Login(String password) {
			this.password = password;
		}

		@Override
		public String getPassphrase() {
			return password;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			// Returning false when there is no password tells JSch to skip this prompt instead of
			// sending an empty string.
			return !password.isEmpty();
		}

		@Override
		public boolean promptPassphrase(String message) {
			return !password.isEmpty();
		}

		@Override
		public boolean promptYesNo(String message) {
			// Answers no to every yes/no question JSch asks.
			return false;
		}

		@Override
		public void showMessage(String message) {
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
		                                          String[] prompt, boolean[] echo) {
			// With no password, null is returned instead of an array of answers.
			if (password.isEmpty()) return null;
			// Every prompt gets the same password, so a server asking two questions receives it
			// twice.
			String[] answers = new String[prompt.length];
			for (int i = 0; i < answers.length; i++) {
				answers[i] = password;
			}
			return answers;
		}
	}

	/**
	 * An empty or null path means the current directory ".". Trailing slashes are removed, but a
	 * lone "/" is kept: "/home/a//" becomes "/home/a".
	 */
	private static String strip(String path) {
		String p = path == null || path.isEmpty() ? "." : path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static String child(String dir, String name) {
		// Avoids a doubled slash when dir is the root: "/" and "x" give "/x", while "/a" and "x"
		// give "/a/x".
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	@Override
	FileMeta[] list(String path) throws Exception {
		String dir = strip(path);
		Vector<ChannelSftp.LsEntry> entries = channel.ls(dir);
		List<FileMeta> result = new ArrayList<>();
		for (ChannelSftp.LsEntry entry : entries) {
			String name = entry.getFilename();
			if (name.equals(".") || name.equals("..")) continue;
			SftpATTRS attrs = entry.getAttrs();
			FileMeta meta = new FileMeta();
			meta.name = name;
			meta.isDirectory = attrs.isDir();
			meta.fileSize = attrs.getSize();
			meta.modificationTime = attrs.getMTime();
			// 0200 is the octal owner-write bit: mode 0644 keeps it and is writable, mode 0444
			// lacks it and is read-only.
			meta.isReadonly = (attrs.getPermissions() & 0200) == 0;
			// pwd records the path exactly as the caller passed it, not the stripped form.
			meta.pwd = path;
			if (attrs.isLink()) {
				String full = child(dir, name);
				try {
					// readlink gives the link's target text; if it fails, the link's own full path
					// is stored instead.
					meta.symLink = channel.readlink(full);
				} catch (SftpException e) {
					meta.symLink = full;
				}
				try {
					// stat follows the link, so a link to a directory is listed as a directory
					// with the target's size.
					SftpATTRS target = channel.stat(full);
					meta.isDirectory = target.isDir();
					meta.fileSize = target.getSize();
				} catch (SftpException e) {
					// a dangling link stays a file
				}
			}
			result.add(meta);
		}
		return result.toArray(new FileMeta[0]);
	}

	@Override
	void mkdir(String path) throws Exception {
		channel.mkdir(strip(path));
	}

	@Override
	void rename(String from, String to) throws Exception {
		channel.rename(strip(from), strip(to));
	}

	@Override
	void deleteFile(String path) throws Exception {
		channel.rm(strip(path));
	}

	@Override
	void deleteFolder(String path) throws Exception {
		String dir = strip(path);
		try {
			// A successful rmdir means the folder was empty, and nothing more is needed.
			channel.rmdir(dir);
			return;
		} catch (SftpException e) {
			// A missing folder or a permission error is rethrown at once; any other failure is
			// taken to mean the folder still has entries.
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) throw e;
		}
		// not empty: remove what is left (hidden files included), then the folder
		for (ChannelSftp.LsEntry entry : channel.ls(dir)) {
			String name = entry.getFilename();
			if (name.equals(".") || name.equals("..")) continue;
			// Links to directories are removed with rm like files, so the recursion never follows
			// a link out of the folder.
			if (entry.getAttrs().isDir() && !entry.getAttrs().isLink()) {
				deleteFolder(child(dir, name));
			} else {
				channel.rm(child(dir, name));
			}
		}
		// A second rmdir runs once the contents are gone; it throws if something could not be
		// removed.
		channel.rmdir(dir);
	}

	@Override
	void setTimes(String path, double create, double write) throws Exception {
		// Only the modification time can be set here; the creation time is ignored, and a write
		// time of 0 or below leaves the file unchanged.
		if (write > 0) {
			// The cast drops fractions of a second, so 100.9 is set as 100.
			channel.setMtime(strip(path), (int) write);
		}
	}

	@Override
	long size(String path) throws Exception {
		return channel.stat(strip(path)).getSize();
	}

	@Override
	InputStream openRead(String path, long offset) throws Exception {
		// Reading starts at the given byte offset, which lets an interrupted download resume.
		return channel.get(strip(path), (com.jcraft.jsch.SftpProgressMonitor) null, offset);
	}

	@Override
	OutputStream openWrite(String path, long offset) throws Exception {
		// Any positive offset opens in append mode, which writes after the file's current end
		// rather than at the offset itself; offset 0 replaces the file.
		return channel.put(strip(path), (com.jcraft.jsch.SftpProgressMonitor) null, offset > 0 ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
	}

	@Override
	boolean isConnected() {
		return session.isConnected() && channel.isConnected();
	}

	@Override
	void close() {
		// A failure while closing the channel is ignored so that the session is still
		// disconnected.
		try {
			channel.disconnect();
		} catch (Exception e) {
			// ignore
		}
		session.disconnect();
	}
}
