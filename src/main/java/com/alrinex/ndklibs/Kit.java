/*
 * Runs file operations (listing, transfers, renames, deletes, timestamps) against the server
 * described by a Config. Each public operation is an Op passed to run(), which borrows a Transport
 * from a static idle pool keyed by the connection settings, then returns it to the pool
 * afterwards. When a connection taken from the pool fails with a connection error, run() retries
 * once on a fresh one. convert() maps library exceptions to the messages callers look for.
 * openFile, readData and closeFile keep one connection out of the pool for as long as the handle
 * is open. A daemon reaper closes pooled connections idle for a minute. Static helpers re-encode
 * byte arrays between charsets.
 */
package com.alrinex.ndklibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.MediaTypes;

public class Kit {
	/**
	 * key() reads these fields on every borrow, so changing them through getConfig() moves later
	 * operations to a different pool queue.
	 */
	private Config config;

	public Config getConfig() {
		return this.config;
	}

	public Kit(Config config) {
		this.config = config;
	}

	static public String getLocalIPAddress() {
		return MediaTypes.getLocalIpAddress();
	}

	static public native String testMain();

	static public Server[] discoverByMasterBrowser() {
		return KitNetbios.discoverByMasterBrowser();
	}

	static public void discoverAndCacheByNetbios() {
		KitNetbios.discoverAndCache();
	}

	static public Server[] getNetbiosCache() {
		return KitNetbios.getCache();
	}

	static public native void clearNetbiosCache();

	/**
	 * hostname is a range "a.b.c.0/24" or one address; returns an NbtInfo for every host there
	 * that answers a NetBIOS node status query.
	 */
	static public Object[] scanNativeImpl(String hostname) {
		return KitNetbios.scan(hostname);
	}

	/**
	 * Writes the private key at privateKeyPath, decrypted with the passphrase stored in the file
	 * sshPwd, to destFilePath as an unencrypted PuTTY key file.
	 */
	static public boolean convertToPPK(String privateKeyPath, String destFilePath, String sshPwd) {
		return PuttyKey.convert(privateKeyPath, destFilePath, sshPwd);
	}

	public native boolean login();

	public native boolean supportSmb2orLater();

	public boolean uploadFromLocal(String remotePath, String localPath, ProgressHandler progress) {
		// Offset 0 makes openWrite replace the remote file instead of resuming it.
		return run(t -> upload(t, localPath, remotePath, 0, progress));
	}

	public boolean downloadToLocal(String remotePath, String localPath, ProgressHandler progress) {
		return run(t -> {
			// size() gives -1 when the size is unknown; clamping to 0 means progress sees a total
			// of 0 rather than -1.
			long total = Math.max(0, t.size(remotePath));
			File file = new File(localPath);
			// A bare file name has no parent, so missing folders are created only when the path
			// has a folder part.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// Both streams are closed even when copy throws. A false result (progress stopped it)
			// leaves the partial local file in place.
			try (InputStream in = t.openRead(remotePath, 0); OutputStream out = new FileOutputStream(file)) {
				return copy(in, out, 0, total, progress);
			}
		});
	}

	public boolean downloadData(String remotePath, long offset, long length,
	                            DownloadDataHandler handler, ProgressHandler progress) throws Exception {
		return run(t -> {
			try (InputStream in = t.openRead(remotePath, offset)) {
				// The buffer is at most CHUNK (256 KiB) and at least 1 byte, so a length of 0 or
				// less still allocates. The loop then never runs and the result is true.
				byte[] buffer = new byte[(int) Math.max(1, Math.min(CHUNK, length))];
				long done = 0;
				while (done < length) {
					// Each read asks for no more than what remains, so a length of 300 KiB is read
					// as 256 KiB, then 44 KiB.
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
					if (n < 0) break;
					done += n;
					// The same array is reused and only wrapped, so the handler must consume the
					// bytes before returning. A false from the handler ends early but still counts
					// as success; a false from progress returns false.
					if (!handler.handler(ByteBuffer.wrap(buffer, 0, n), done, length)) return true;
					if (progress != null && !progress.handler(done, length)) return false;
				}
			}
			return true;
		});
	}

	/** Uploads localPath ("" for an empty file) to remotePath, from offset on (resume). */
	public boolean uploadFile(String localPath, String remotePath, long offset, ProgressHandler progress) throws Exception {
		// With offset > 0, upload skips that many local bytes and openWrite continues the remote
		// file at the same position.
		return run(t -> upload(t, localPath, remotePath, offset, progress));
	}

	public FileMeta[] contentsOfDirectory(String path) throws Exception {
		return run(t -> t.list(path));
	}

	public boolean createFolder(String folderName) throws Exception {
		return run(t -> {
			t.mkdir(folderName);
			return true;
		});
	}

	public boolean renamePath(String oldPathName, String newPathName) throws Exception {
		return run(t -> {
			t.rename(oldPathName, newPathName);
			return true;
		});
	}

	/** Times are seconds since 1970; 0 or less leaves that time as it is. */
	public boolean updateTimestamp(String pathName, double create_time, double write_time) throws Exception {
		return run(t -> {
			t.setTimes(pathName, create_time, write_time);
			return true;
		});
	}

	/** Removes the folder with whatever it still holds. */
	public boolean deleteFolder(String folderName) throws Exception {
		return run(t -> {
			t.deleteFolder(folderName);
			return true;
		});
	}

	public boolean deleteFile(String filePath) throws Exception {
		return run(t -> {
			t.deleteFile(filePath);
			return true;
		});
	}

	/**
	 * Reads up to length bytes from offset and hands them to dataHandler chunk by chunk, until it
	 * returns false or the end of the file.
	 */
	public boolean readData(FileHandle handle, long offset, long length,
	                        DownloadDataHandler dataHandler) throws Exception {
		// closeFile clears reader, so a closed handle fails here.
		if (handle == null || handle.reader == null) {
			throw new KitException("File is not open");
		}
		try {
			byte[] buffer = new byte[(int) Math.max(1, Math.min(CHUNK, length))];
			long done = 0;
			while (done < length) {
				// Reads at absolute positions offset+done. There is no progress callback, and a
				// false from the handler still returns true.
				int n = handle.reader.read(offset + done, buffer, 0, (int) Math.min(buffer.length, length - done));
				if (n <= 0) break;
				done += n;
				if (!dataHandler.handler(ByteBuffer.wrap(buffer, 0, n), done, length)) break;
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			handle.transport.broken = true;
			throw convert(e);
		}
	}

	public native byte[] downloadRange(String filePath, long fileOffset, long fileSize);

	/** Opens a file for readData; null when it cannot be opened. The connection stays with the handle until closeFile. */
	public FileHandle openFile(String remoteFilePath) {
		// Declared outside the try so that a failed open can still hand the connection back.
		Transport t = null;
		try {
			t = borrow();
			FileHandle handle = new FileHandle();
			handle.transport = t;
			handle.reader = t.openReader(remoteFilePath);
			// The size is read once. The default reader throws KitException when size() reports
			// -1.
			handle.file_size = handle.reader.size();
			return handle;
		} catch (Exception e) {
			MediaTypes.logException(e);
			if (t != null) {
				// The transport is not marked broken, so release pools it again if it is still
				// connected.
				release(t);
			}
			return null;
		}
	}

	public void closeFile(FileHandle handle) {
		// A second closeFile does nothing, because transport is cleared below.
		if (handle == null || handle.transport == null) return;
		try {
			if (handle.reader != null) handle.reader.close();
		} catch (Exception e) {
			// A reader that fails to close marks the connection broken, so release closes it
			// rather than pooling it.
			handle.transport.broken = true;
		}
		release(handle.transport);
		handle.transport = null;
		handle.reader = null;
	}

	// ----- connections -----

	static final int CHUNK = 256 * 1024;
	/**
	 * A pooled connection idle this long is not reused by borrow and is closed by closeIdle.
	 */
	private static final long IDLE_LIMIT_MS = 60 * 1000;
	/**
	 * At most this many idle connections are kept per key; release closes any beyond that.
	 */
	private static final int IDLE_PER_SERVER = 4;
	/**
	 * Guarded by synchronizing on the map itself. The last element of each queue is the most
	 * recently released connection.
	 */
	private static final Map<String, ArrayDeque<Transport>> idle = new HashMap<>();
	/**
	 * Created lazily by the first connection that release puts in the pool.
	 */
	private static ScheduledExecutorService reaper;

	/** Failure the server reported (the connection itself is still good). */
	static class KitException extends RuntimeException {
		KitException(String message) {
			super(message);
		}

		KitException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** One logged-in connection of one protocol. Paths are absolute, "/" separated. */
	abstract static class Transport {
		/**
		 * key is set by borrow and picks the queue in release. lastUsed is stamped by release.
		 * reused marks a connection taken from the pool, which lets run retry. broken makes
		 * release close the connection.
		 */
		String key;
		long lastUsed;
		boolean reused;
		boolean broken;

		abstract FileMeta[] list(String path) throws Exception;

		abstract void mkdir(String path) throws Exception;

		abstract void rename(String from, String to) throws Exception;

		abstract void deleteFile(String path) throws Exception;

		abstract void deleteFolder(String path) throws Exception;

		abstract void setTimes(String path, double create, double write) throws Exception;

		/** Size of a file, -1 when not known. */
		abstract long size(String path) throws Exception;

		/** Writes a file from offset on; offset 0 replaces the file. */
		abstract OutputStream openWrite(String path, long offset) throws Exception;

		abstract boolean isConnected();

		abstract void close();

		/** Reads a file from offset on. */
		InputStream openRead(String path, long offset) throws Exception {
			// Opening the reader first makes a missing file fail at once, before any read.
			RandomReader reader = openReader(path);
			return new InputStream() {
				long position = offset;

				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					int n = read(b, 0, 1);
					// The single-byte read goes through the array path. Masking yields 0..255, so
					// a 0xFF byte is not mistaken for the -1 end marker.
					return n <= 0 ? -1 : b[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (len == 0) return 0;
					try {
						// Both 0 and -1 from the reader are reported as end of stream, and
						// position advances only by the bytes actually read.
						int n = reader.read(position, b, off, len);
						if (n <= 0) return -1;
						position += n;
						return n;
					} catch (IOException | RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e.getMessage(), e);
					}
				}

				@Override
				public void close() throws IOException {
					try {
						reader.close();
					} catch (Exception e) {
						throw new IOException(e.getMessage(), e);
					}
				}
			};
		}

		/** Random access reads; by default a stream that is opened again when the offset jumps. */
		RandomReader openReader(String path) throws Exception {
			// The size is fetched once; reads at or past it return -1 without contacting the
			// server.
			long size = size(path);
			if (size < 0) {
				throw new KitException("No such file: " + path);
			}
			return new RandomReader() {
				InputStream stream;
				long position = -1;

				@Override
				long size() {
					return size;
				}

				@Override
				int read(long offset, byte[] b, int off, int len) throws Exception {
					if (offset >= size) return -1;
					// The default openRead and openReader call each other, so a subclass must
					// override at least one of them. Sequential reads reuse the open stream. A
					// jump (for example from position 500 to 1000) closes it and reopens at the
					// new offset.
					if (stream == null || position != offset) {
						close();
						stream = openRead(path, offset);
						position = offset;
					}
					int n = stream.read(b, off, len);
					if (n > 0) position += n;
					return n;
				}

				@Override
				void close() throws Exception {
					if (stream != null) {
						// The field is cleared before closing, so a close that fails still leaves
						// the reader able to reopen.
						InputStream s = stream;
						stream = null;
						s.close();
					}
				}
			};
		}
	}

	abstract static class RandomReader {
		abstract long size();

		/** Reads at offset; -1 at the end of the file. */
		abstract int read(long offset, byte[] b, int off, int len) throws Exception;

		abstract void close() throws Exception;
	}

	/**
	 * One unit of work run on a single borrowed connection.
	 */
	interface Op<T> {
		T run(Transport t) throws Exception;
	}

	/**
	 * Connections are shared only by Kits whose listed settings print the same. Two configs
	 * differing only in tlsver 12 versus 13 get two separate queues.
	 */
	private String key() {
		return config.protocol + "|" + config.host + "|" + config.port + "|" + config.domain + "|" + config.username
				+ "|" + config.password + "|" + config.keyPath + "|" + config.tlsver + "|" + config.usePassiveMode
				+ "|" + config.serverCharset + "|" + config.trustServer + "|" + config.disableLargeMtuTransfer;
	}

	private Transport connect() throws Exception {
		if (config.host == null || config.host.isEmpty()) {
			throw new KitException("No server address");
		}
		// Protocols 1, 2 and 3 all use KitFtp, which receives the whole config; any value outside
		// 0–4 fails.
		switch (config.protocol) {
			case 0:
				return new KitSmb(config);
			case 1:
			case 2:
			case 3:
				return new KitFtp(config);
			case 4:
				return new KitSftp(config);
			default:
				throw new KitException("Unknown protocol " + config.protocol);
		}
	}

	Transport borrow() {
		String key = key();
		synchronized (idle) {
			ArrayDeque<Transport> queue = idle.get(key);
			// pollLast takes the newest connection first. Stale or disconnected ones are closed
			// and skipped until a usable one is found or the queue is empty.
			while (queue != null && !queue.isEmpty()) {
				Transport t = queue.pollLast();
				if (System.currentTimeMillis() - t.lastUsed < IDLE_LIMIT_MS && t.isConnected()) {
					t.reused = true;
					return t;
				}
				closeQuietly(t);
			}
		}
		// Connecting happens outside the lock, so a slow login does not block other threads using
		// the pool.
		try {
			Transport t = connect();
			t.key = key;
			t.reused = false;
			return t;
		} catch (Exception e) {
			throw convert(e);
		}
	}

	static void release(Transport t) {
		// Broken or disconnected connections are never pooled.
		if (t.broken || !t.isConnected()) {
			closeQuietly(t);
			return;
		}
		t.lastUsed = System.currentTimeMillis();
		synchronized (idle) {
			// The queue is created on first use, so an idle key still leaves an empty queue in the
			// map.
			ArrayDeque<Transport> queue = idle.computeIfAbsent(t.key, k -> new ArrayDeque<>());
			if (queue.size() >= IDLE_PER_SERVER) {
				closeQuietly(t);
				return;
			}
			queue.addLast(t);
			if (reaper == null) {
				reaper = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread thread = new Thread(r, "Kit idle connections");
					thread.setDaemon(true);
					return thread;
				});
				// Checks every 30 s, so a connection released at 0 s exceeds the limit at 60 s and
				// is closed by 90 s at the latest.
				reaper.scheduleWithFixedDelay(Kit::closeIdle, 30, 30, TimeUnit.SECONDS);
			}
		}
	}

	private static void closeIdle() {
		// Stale connections are collected under the lock and closed after it, so slow close calls
		// do not hold up borrow and release.
		List<Transport> old = new ArrayList<>();
		synchronized (idle) {
			for (ArrayDeque<Transport> queue : idle.values()) {
				for (Iterator<Transport> it = queue.iterator(); it.hasNext(); ) {
					Transport t = it.next();
					if (System.currentTimeMillis() - t.lastUsed >= IDLE_LIMIT_MS) {
						it.remove();
						old.add(t);
					}
				}
			}
		}
		for (Transport t : old) {
			closeQuietly(t);
		}
	}

	private static void closeQuietly(Transport t) {
		try {
			t.close();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Runs op on a pooled connection. A connection taken from the pool that fails with a
	 * connection error is dropped and op runs once more on a new one.
	 */
	private <T> T run(Op<T> op) {
		// The loop runs at most twice, because a retry happens only after attempt 0.
		for (int attempt = 0; ; attempt++) {
			Transport t = borrow();
			try {
				T result = op.run(t);
				release(t);
				return result;
			} catch (Exception e) {
				RuntimeException converted = convert(e);
				// && binds tighter than ||. A KitException that did not start as an IOException,
				// or a ProviderException, counts as a server error: the connection stays poolable
				// and the error is thrown at once. Any other failure marks the connection broken.
				boolean serverError = converted instanceof KitException && !(e instanceof IOException)
						|| converted instanceof app.storage.ProviderException;
				if (!serverError) {
					t.broken = true;
				}
				release(t);
				// Only a connection reused from the pool gets a retry. If a freshly made
				// connection fails, the error is thrown.
				if (!serverError && t.reused && attempt == 0) {
					continue;
				}
				throw converted;
			}
		}
	}

	/**
	 * Turns library exceptions into the messages the providers look for: SMB status codes as
	 * "[0xC000006D] ...", "Login Denied" for a refused logon, "Access Denied" for a refused file
	 * operation, and error code 11000 for a server certificate or host key that is not trusted.
	 */
	static RuntimeException convert(Exception e) {
		// Exceptions that are already mapped come back unchanged, so applying convert twice (in
		// borrow, then in run) is harmless.
		if (e instanceof KitException || e instanceof app.storage.ProviderException) {
			return (RuntimeException) e;
		}
		if (e instanceof com.hierynomus.mssmb2.SMBApiException) {
			com.hierynomus.mssmb2.SMBApiException se = (com.hierynomus.mssmb2.SMBApiException) e;
			// %08X pads the code to eight uppercase hex digits, so a code of 0x22 prints as
			// [0x00000022].
			return new KitException(String.format("[0x%08X] %s", se.getStatusCode(), se.getMessage()), e);
		}
		if (e instanceof com.jcraft.jsch.SftpException) {
			com.jcraft.jsch.SftpException se = (com.jcraft.jsch.SftpException) e;
			String text = se.getMessage() == null ? "" : se.getMessage();
			if (se.id == com.jcraft.jsch.ChannelSftp.SSH_FX_PERMISSION_DENIED) {
				return new KitException("Access Denied: " + text, e);
			}
			if (se.id == com.jcraft.jsch.ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return new KitException("No such file: " + text, e);
			}
			return new KitException(text.isEmpty() ? "SFTP error " + se.id : text, e);
		}
		if (e instanceof com.jcraft.jsch.JSchException) {
			// String.valueOf turns a null message into "null", so the startsWith checks cannot
			// throw.
			String text = String.valueOf(e.getMessage());
			if (text.startsWith("UnknownHostKey") || text.startsWith("HostKey has been changed")
					|| text.startsWith("reject HostKey")) {
				return new app.storage.ProviderException(text, 11000);
			}
			if (text.startsWith("Auth")) {
				return new KitException("Login Denied: " + text, e);
			}
		}
		// Walks the whole cause chain, so a certificate failure wrapped inside other exceptions
		// still maps to 11000.
		for (Throwable c = e; c != null; c = c.getCause()) {
			if (c instanceof java.security.cert.CertificateException) {
				return new app.storage.ProviderException(String.valueOf(c.getMessage()), 11000);
			}
		}
		String text = e.getMessage();
		if (text == null || text.isEmpty()) {
			// With no message, the class name becomes the text, so the message is never empty.
			text = e.getClass().getSimpleName();
		}
		return new RuntimeException(text, e);
	}

	private static boolean upload(Transport t, String localPath, String remotePath, long offset,
	                              ProgressHandler progress) throws Exception {
		// A null or empty local path uploads an empty file with a total of 0.
		File file = localPath == null || localPath.isEmpty() ? null : new File(localPath);
		long total = file == null ? 0 : file.length();
		try (InputStream in = file == null ? new ByteArrayInputStream(new byte[0]) : new FileInputStream(file)) {
			// Skipping lines the local read position up with the remote offset. copy counts on
			// from the offset, so resuming at 1,000 of 5,000 bytes first reports 1,000 plus the
			// chunk just copied.
			if (offset > 0) {
				in.skip(offset);
			}
			try (OutputStream out = t.openWrite(remotePath, offset)) {
				return copy(in, out, offset, total, progress);
			}
		}
	}

	/**
	 * Copies in to out, telling progress the bytes done (counted on from done) of total; false
	 * when progress stopped it.
	 */
	private static boolean copy(InputStream in, OutputStream out, long done, long total,
	                            ProgressHandler progress) throws IOException {
		byte[] buffer = new byte[CHUNK];
		int n;
		// Progress is reported after each chunk is written, so stopping it leaves the data up to
		// that chunk already sent.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
			done += n;
			if (progress != null && !progress.handler(done, total)) {
				return false;
			}
		}
		return true;
	}


	public void throwErrorMessage(String message) throws Exception {
		// Always throws; it never returns normally.
		throw new Exception(message);
	}

	public static byte[] convertFromUTF8(byte[] srcBytes, String dstEnc) {
		// Only the exact name "UTF-8" returns the input array itself. Other spellings such as
		// "utf-8" go through the conversion.
		if( "UTF-8".equals(dstEnc)){
			return srcBytes;
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(srcBytes);
			InputStreamReader isr = new InputStreamReader(bais, "UTF-8");

			int charsRead;
			char[] chunk = new char[BUFFER_SIZE];

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// the writer is closed (and flushed) before the bytes are taken
				try (Writer out = new OutputStreamWriter(baos, dstEnc)) {
					while ((charsRead = isr.read(chunk, 0, chunk.length)) != -1) {
						out.write(chunk, 0, charsRead);
					}
				}
				return baos.toByteArray();
			}

		} catch (Exception e) {
			// A failure, such as an unsupported dstEnc, is logged and the original bytes are
			// returned unchanged.
			MediaTypes.logException(e);
		}

		return srcBytes;
	}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Decodes every char from isr and re-encodes it in destCharset.
	 */
	private static byte[] convertBytes(InputStreamReader isr, Charset destCharset) throws IOException {
		int charsRead;
		char[] chunk = new char[BUFFER_SIZE];
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// the writer is closed (and flushed) before the bytes are taken
			try (Writer out = new OutputStreamWriter(baos, destCharset)) {
				while ((charsRead = isr.read(chunk, 0, chunk.length)) != -1) {
					out.write(chunk, 0, charsRead);
				}
			}
			return baos.toByteArray();
		}
	}

	public static byte[] convertToUTF8(byte[] bytes, String srcCharset) {
		Exception exception = null;
		// first try to convert using StandardCharsets.UTF_8; then StandardCharsets.US_ASCII
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		     InputStreamReader isr = new InputStreamReader(bais, srcCharset)) {

			// An unsupported srcCharset makes the reader constructor throw here and in the
			// fallback below, so the method then logs and returns null.
			return convertBytes(isr, StandardCharsets.UTF_8);

		} catch (Exception e) {
			exception = e;
		}
		if( exception != null ){
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			     InputStreamReader isr = new InputStreamReader(bais, srcCharset)) {

				return convertBytes(isr, StandardCharsets.US_ASCII);

			} catch (Exception e) {
				MediaTypes.logException(e);
			}
		}
		return null;
	}

	static public void testNative() {
	}

}
