package com.alrinex.ndklibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.util.MediaTypes;

public class Kit {
	private Config config;

	public Config getConfig() {
		return this.config;
	}

	/**
	 * Keeps the caller's Config object itself, so later field changes show through getConfig.
	 */
	public Kit(Config config) {
		this.config = config;
	}

	static public String getLocalIPAddress() {
		return MediaTypes.getLocalIpAddress();
	}

	static public native String testMain();

	static public native Server[] discoverByMasterBrowser();

	static public native void discoverAndCacheByNetbios();

	static public native Server[] getNetbiosCache();

	static public native void clearNetbiosCache();

	static public native Object[] scanNativeImpl(String hostname);

	static public native boolean convertToPPK(String privateKeyPath, String destFilePath, String sshPwd);

	public native boolean login();

	public native boolean supportSmb2orLater();

	public native boolean uploadFromLocal(String remotePath, String localPath, ProgressHandler progress);

	public native boolean downloadToLocal(String remotePath, String localPath, ProgressHandler progress);

	public native boolean downloadData(String remotePath, long offset, long length,
	                                   DownloadDataHandler handler, ProgressHandler progress) throws Exception;

	public native boolean uploadFile(String remotePath, String localPath, long offset, ProgressHandler progress) throws Exception;

	public native FileMeta[] contentsOfDirectory(String path) throws Exception;

	public native boolean createFolder(String folderName) throws Exception;

	public native boolean renamePath(String oldPathName, String newPathName) throws Exception;

	public native boolean updateTimestamp(String pathName, double create_time, double write_time) throws Exception;

	public native boolean deleteFolder(String folderName) throws Exception;

	public native boolean deleteFile(String filePath) throws Exception;

	public native boolean readData(FileHandle handle, long offset, long length,
	                               DownloadDataHandler dataHandler) throws Exception;

	public native byte[] downloadRange(String filePath, long fileOffset, long fileSize);

	public native FileHandle openFile(String remoteFilePath);

	public native void closeFile(FileHandle handle);


	/**
	 * Always throws a plain Exception carrying the given message.
	 */
	public void throwErrorMessage(String message) throws Exception {
		throw new Exception(message);
	}

	/**
	 * Returns srcBytes itself, not a copy, when dstEnc is exactly "UTF-8" (case-sensitive) or when
	 * conversion throws.
	 */
	public static byte[] convertFromUTF8(byte[] srcBytes, String dstEnc) {
		if( "UTF-8".equals(dstEnc)){
			return srcBytes;
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(srcBytes);
			// Malformed input and unmappable characters are substituted, not thrown; an unknown
			// dstEnc name does throw.
			InputStreamReader isr = new InputStreamReader(bais, "UTF-8");

			int charsRead;
			char[] chunk = new char[BUFFER_SIZE];

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// the writer is closed (and flushed) before the bytes are taken
				try (Writer out = new OutputStreamWriter(baos, dstEnc)) {
					// Each pass reads up to BUFFER_SIZE chars; -1 marks end of input.
					while ((charsRead = isr.read(chunk, 0, chunk.length)) != -1) {
						out.write(chunk, 0, charsRead);
					}
				}
				return baos.toByteArray();
			}

		} catch (Exception e) {
			MediaTypes.logException(e);
		}

		return srcBytes;
	}

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Drains isr fully into bytes in destCharset; the caller opens and closes isr.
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

	/**
	 * Returns null only if both attempts throw; otherwise UTF-8 bytes, or US-ASCII bytes from the
	 * fallback.
	 */
	public static byte[] convertToUTF8(byte[] bytes, String srcCharset) {
		Exception exception = null;
		// first try to convert using StandardCharsets.UTF_8; then StandardCharsets.US_ASCII
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		     InputStreamReader isr = new InputStreamReader(bais, srcCharset)) {

			return convertBytes(isr, StandardCharsets.UTF_8);

		} catch (Exception e) {
			exception = e;
		}
		// Always true here, since a successful first attempt returns from inside the try.
		if( exception != null ){
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			     InputStreamReader isr = new InputStreamReader(bais, srcCharset)) {

				// Characters outside US-ASCII are written as '?'.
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
