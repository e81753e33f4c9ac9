/*
 * Connects to an SMB 2/3 server with smbj and carries out the Kit.Transport operations by
 * splitting each "/share/dir/name" path into a share name and a backslash path inside that share.
 * Two SMBClient instances are created lazily and shared by every object through the synchronized
 * client method; the one with a 64 KiB buffer is used when large MTU transfers are disabled. Each
 * object owns one connection and one authenticated session. Disk shares are connected on first use
 * and cached by lower-case name, and close releases the shares, then the session, then the
 * connection. A path with an empty share part lists the server's shares over srvsvc instead of a
 * folder.
 */
package com.alrinex.ndklibs;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * SMB 2/3 connection (smbj). Paths are "/share/dir/name"; "/" is the server, whose listing is its
 * shares (srvsvc NetShareEnum).
 */
final class KitSmb extends Kit.Transport {

	/**
	 * Marks a time in FileBasicInformation that is to be left unchanged.
	 */
	private static final FileTime DONT_SET = FileBasicInformation.DONT_SET;
	/**
	 * Static and created on first use, then reused by every connection; it is only read or written
	 * inside the synchronized client method.
	 */
	private static SMBClient client;
	private static SMBClient largeMtuOffClient;

	private final Connection connection;
	private final Session session;
	/**
	 * Keyed by lower-case share name, so "Data" and "data" reuse one share connection.
	 */
	private final Map<String, DiskShare> shares = new HashMap<>();

	/**
	 * Both clients use a 60 s operation timeout and a 120 s socket timeout and negotiate the
	 * dialect with the server.
	 */
	private static synchronized SMBClient client(boolean largeMtu) {
		if (largeMtu) {
			if (client == null) {
				client = new SMBClient(SmbConfig.builder()
						.withTimeout(60, TimeUnit.SECONDS)
						.withSoTimeout(120, TimeUnit.SECONDS)
						.withMultiProtocolNegotiate(true)
						.build());
			}
			return client;
		}
		// When large MTU is turned off, this client caps the buffer size at 64 * 1024 = 65536
		// bytes.
		if (largeMtuOffClient == null) {
			largeMtuOffClient = new SMBClient(SmbConfig.builder()
					.withTimeout(60, TimeUnit.SECONDS)
					.withSoTimeout(120, TimeUnit.SECONDS)
					.withMultiProtocolNegotiate(true)
					.withBufferSize(64 * 1024)
					.build());
		}
		return largeMtuOffClient;
	}

	KitSmb(Config config) throws Exception {
		String host = KitNetbios.resolve(config.host);
		// A port of 0 or below selects the standard SMB port 445.
		int port = config.port > 0 ? (int) config.port : 445;
		// The flag is inverted: large MTU stays on unless the config disables it.
		connection = client(!config.disableLargeMtuTransfer).connect(host, port);
		AuthenticationContext auth;
		// An empty or missing username logs on as guest.
		if (config.username == null || config.username.isEmpty()) {
			auth = AuthenticationContext.guest();
		} else {
			String password = config.password == null ? "" : config.password;
			// A null password is sent as an empty char array; the domain is passed as given.
			auth = new AuthenticationContext(config.username, password.toCharArray(), config.domain);
		}
		Session s;
		try {
			s = connection.authenticate(auth);
		} catch (RuntimeException e) {
			// A named account that fails is not retried: the connection is closed and the error
			// rethrown.
			if (!auth.isGuest()) {
				connection.close();
				throw e;
			}
			// servers without a guest account may still take an anonymous logon
			try {
				// The anonymous attempt runs only after a guest logon failed, and its failure also
				// closes the connection.
				s = connection.authenticate(AuthenticationContext.anonymous());
			} catch (RuntimeException e2) {
				connection.close();
				throw e2;
			}
		}
		session = s;
	}

	/** [share, path inside the share with "\" separators] */
	private static String[] split(String path) {
		// Backslashes become slashes and outer slashes are trimmed, so "/Data/dir/a.txt" gives
		// ["Data", "dir\a.txt"], "/Data" gives ["Data", ""], and "/" gives ["", ""].
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.startsWith("/")) p = p.substring(1);
		while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
		int slash = p.indexOf('/');
		if (slash < 0) {
			return new String[]{p, ""};
		}
		return new String[]{p.substring(0, slash), p.substring(slash + 1).replace('/', '\\')};
	}

	private DiskShare share(String name) {
		// An empty share name can only come from the root path, which only list handles.
		if (name.isEmpty()) {
			throw new Kit.KitException("No share in the path");
		}
		DiskShare share = shares.get(name.toLowerCase());
		// A cached share is reused only while it is still connected; otherwise a new one is
		// connected and replaces the cache entry.
		if (share != null && share.isConnected()) {
			return share;
		}
		Share s = session.connectShare(name);
		// Shares that are not disk shares are closed and rejected before they are cached.
		if (!(s instanceof DiskShare)) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
			throw new Kit.KitException("Not a folder share: " + name);
		}
		share = (DiskShare) s;
		shares.put(name.toLowerCase(), share);
		return share;
	}

	private static double seconds(FileTime time) {
		// A null time gives 0; dividing by 1000.0 keeps fractions, so 1500 ms becomes 1.5.
		return time == null ? 0 : time.toEpochMillis() / 1000.0;
	}

	@Override
	FileMeta[] list(String path) throws Exception {
		String[] p = split(path);
		List<FileMeta> result = new ArrayList<>();
		// An empty share part means the server root, whose entries are its shares.
		if (p[0].isEmpty()) {
			ServerService service = new ServerService(SMBTransportFactories.SRVSVC.getTransport(session));
			for (NetShareInfo1 info : service.getShares1()) {
				FileMeta meta = new FileMeta();
				meta.name = info.getNetName();
				meta.isDirectory = true;
				// STYPE_DISKTREE 0, STYPE_PRINTQ 1, STYPE_DEVICE 2, STYPE_IPC 3; the high bits mark
				// special and temporary shares
				meta.type = info.getType() & 0x0FFFFFFF;
				meta.comment = info.getRemark();
				// Share entries report "/" as their folder, whatever form of the root path was
				// passed.
				meta.pwd = "/";
				result.add(meta);
			}
			return result.toArray(new FileMeta[0]);
		}
		for (FileIdBothDirectoryInformation info : share(p[0]).list(p[1])) {
			String name = info.getFileName();
			if (name.equals(".") || name.equals("..")) continue;
			long attributes = info.getFileAttributes();
			FileMeta meta = new FileMeta();
			meta.name = name;
			// These are the standard file attribute bits: 0x10 directory, 0x02 hidden, 0x01
			// read-only.
			meta.isDirectory = (attributes & 0x10) != 0;
			meta.isHidden = (attributes & 0x02) != 0;
			meta.isReadonly = (attributes & 0x01) != 0;
			// Directories report size 0 instead of the end-of-file value.
			meta.fileSize = meta.isDirectory ? 0 : info.getEndOfFile();
			meta.creationTime = seconds(info.getCreationTime());
			meta.modificationTime = seconds(info.getLastWriteTime());
			meta.pwd = path;
			result.add(meta);
		}
		return result.toArray(new FileMeta[0]);
	}

	@Override
	void mkdir(String path) throws Exception {
		String[] p = split(path);
		share(p[0]).mkdir(p[1]);
	}

	@Override
	void rename(String from, String to) throws Exception {
		String[] a = split(from);
		String[] b = split(to);
		// Share names are compared without case, matching the cache keys in share.
		if (!a[0].equalsIgnoreCase(b[0])) {
			throw new Kit.KitException("Cannot move between shares");
		}
		// The entry is opened with DELETE access, which a rename needs; FILE_OPEN fails if the
		// source does not exist.
		try (DiskEntry entry = share(a[0]).open(a[1], EnumSet.of(AccessMask.DELETE, AccessMask.FILE_READ_ATTRIBUTES),
				null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
			// The new name is relative to the share, and false asks the server not to replace an
			// existing target.
			entry.rename(b[1], false);
		}
	}

	@Override
	void deleteFile(String path) throws Exception {
		String[] p = split(path);
		share(p[0]).rm(p[1]);
	}

	@Override
	void deleteFolder(String path) throws Exception {
		String[] p = split(path);
		// The true flag removes the folder together with all of its contents.
		share(p[0]).rmdir(p[1], true);
	}

	@Override
	void setTimes(String path, double create, double write) throws Exception {
		String[] p = split(path);
		// Seconds become milliseconds, so 1.5 becomes 1500 ms; a value of 0 or below leaves that
		// time as DONT_SET.
		FileTime created = create > 0 ? FileTime.ofEpochMillis((long) (create * 1000)) : DONT_SET;
		FileTime written = write > 0 ? FileTime.ofEpochMillis((long) (write * 1000)) : DONT_SET;
		// Only creation and last-write times are passed; last access and change times stay
		// DONT_SET.
		share(p[0]).setFileInformation(p[1], new FileBasicInformation(created, DONT_SET, written, DONT_SET, 0));
	}

	@Override
	long size(String path) throws Exception {
		String[] p = split(path);
		return share(p[0]).getFileInformation(p[1], FileStandardInformation.class).getEndOfFile();
	}

	@Override
	Kit.RandomReader openReader(String path) throws Exception {
		String[] p = split(path);
		final File file = share(p[0]).openFile(p[1], EnumSet.of(AccessMask.GENERIC_READ), null,
				SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		final long size;
		try {
			// The size is read once when the file is opened, so size() and the end check in read
			// do not see later growth.
			size = file.getFileInformation(FileStandardInformation.class).getEndOfFile();
		} catch (RuntimeException e) {
			// The file is closed before rethrowing, because no reader is returned to close it
			// later.
			file.close();
			throw e;
		}
		return new Kit.RandomReader() {
			@Override
			long size() {
				return size;
			}

			@Override
			int read(long offset, byte[] b, int off, int len) {
				// An offset at or past the end reports end of data without calling the server.
				if (offset >= size) return -1;
				// Each call asks for at most len bytes, 4 * Kit.CHUNK bytes and what remains: with
				// size 10, offset 8 and len 100, it asks for 2 bytes.
				int n = file.read(b, offset, off, (int) Math.min(len, Math.min(Kit.CHUNK * 4L, size - offset)));
				// A zero or negative count is reported as end of data.
				return n <= 0 ? -1 : n;
			}

			@Override
			void close() {
				file.close();
			}
		};
	}

	@Override
	OutputStream openWrite(String path, long offset) throws Exception {
		String[] p = split(path);
		// A positive offset opens or creates the file and keeps its contents; offset 0 creates it
		// or truncates it to empty.
		final File file = share(p[0]).openFile(p[1], EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL,
				offset > 0 ? SMB2CreateDisposition.FILE_OPEN_IF : SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
		return new OutputStream() {
			// Writes go to absolute file positions starting at offset, and each write advances
			// position by the bytes the server accepted.
			long position = offset;

			@Override
			public void write(int b) {
				// A single byte is sent through the array write, so it takes the same position
				// handling.
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				// Repeats until the whole slice is written; a write that makes no progress throws
				// instead of looping forever.
				while (len > 0) {
					long n = file.write(b, position, off, len);
					if (n <= 0) throw new Kit.KitException("Write failed: " + path);
					position += n;
					off += (int) n;
					len -= (int) n;
				}
			}

			@Override
			public void close() {
				file.close();
			}
		};
	}

	@Override
	boolean isConnected() {
		// Only the connection is checked, not the session or the cached shares.
		return connection.isConnected();
	}

	@Override
	void close() {
		for (DiskShare share : shares.values()) {
			// Close failures are ignored so the remaining shares, the session and the connection
			// are still closed.
			try {
				share.close();
			} catch (Exception e) {
				// ignore
			}
		}
		try {
			session.close();
		} catch (Exception e) {
			// ignore
		}
		try {
			connection.close();
		} catch (Exception e) {
			// ignore
		}
	}
}
