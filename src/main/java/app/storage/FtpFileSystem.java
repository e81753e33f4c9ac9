/*
 * Presents an FTP, FTPS or SFTP server as a file service. The constructor reads host, credentials,
 * protocol, charset, passive mode and TLS settings from the ServerConnection options into fields.
 * Methods that talk to the server call createKit for a new Kit built from those fields, then list,
 * transfer, rename or delete through it. listDirectory turns Kit FileMeta records into FileEntry
 * children, parsing raw listing lines with Commons Net parsers when no name arrives, and resolves
 * symbolic links through resolveFile and directoryCache. The base class's cancellation flag is
 * checked in loops and progress callbacks so long operations can stop early.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.MediaTypes;
import app.util.BitmapLoader;
import app.util.FileHelper;

import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.TransferManager;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;

import app.reader.ChunkReader;
import com.drew.imaging.jpeg.JpegMetadataReader;
import exif.ExifInteropHandler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser;
import org.apache.commons.net.ftp.parser.MLSxEntryParser;
import org.apache.commons.net.ftp.parser.MVSFTPEntryParser;
import org.apache.commons.net.ftp.parser.MacOsPeterFTPEntryParser;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.NetwareFTPEntryParser;
import org.apache.commons.net.ftp.parser.OS2FTPEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import org.apache.commons.net.ftp.parser.VMSVersioningFTPEntryParser;

public class FtpFileSystem extends AbstractFileService {

    /**
     * Left null when the constructor receives a null connection, in which case createKit returns
     * null and every Kit-based operation fails inside its try block.
     */
    private ServerConnection serverInfo;

    /**
     * After a full constructor run this is either empty or ends with "/"; an early return for a
     * missing host leaves it exactly as read from the PATH option.
     */
    private String rootPath = "";
    private int port = 0;

    /**
     * Passed to the Kit as config.tlsver; 13 only when SETTING_FTP_TLS_VER selects the 1.3 value,
     * 12 otherwise.
     */
    private int tlsVersion = 12;

    private String host;
    private String username;
    private String password;
    private String keyPath;
    private String protocol;
    private String charset;
    /**
     * Seeded from AppPreferences and changed through setShowHidden; isFilteredOut reads it on
     * every listing.
     */
    private boolean showHidden = false;
    /**
     * Passive mode is on unless the FTP_PASSIVE_MODE option is exactly the string "false", so an
     * absent option means passive.
     */
    private boolean passiveMode = false;


    /**
     * Maps a parent directory path to the List of FileEntry children listed there; resolveFile
     * fills it, and nothing in this class removes entries, so a cached listing is reused for every
     * later link lookup in that directory.
     */
    public Map directoryCache = new HashMap();
    /**
     * Holds the Kit most recently built by createKit; the methods here work on the local Kit that
     * createKit returns.
     */
    private Kit kit;


    @Override
    public OperationResult getRoot() {
        // The store's hidden flag is reused as a marker: the next listDirectory that gets at least
        // one item adopts the working directory reported by the server as the entry path, then
        // clears the flag.
        store.setHidden(true);
        FileEntry root = new FileEntry();
        // A store without a name gets a placeholder folder entry rather than a failed result, so
        // callers always receive a root.
        if (store.getName() == null) {
            root.setName("Bad Connection");
            root.setPath("BadConnection");
            root.setFolder(true);
            return new OperationResult(root);
        }
        root.setName(store.getName());
        root.setPath(rootPath);
        root.setFolder(true);
        root.setProtocolType(store.getProtocolType());
        if (getStore() != null) {
            root.setServerId(getStore().getUuid());
        }
        return new OperationResult(root);
    }


    /**
     * The server is handed to the base class before the null check, so the base class holds it
     * even when configuration is skipped.
     */
    public FtpFileSystem(ServerConnection serverCon) {
        super.setServer(serverCon);

        if (serverCon == null) {
            MediaTypes.logMessage("Server Info is null!");
            return;
        }
        this.serverInfo = serverCon;

        // Temporary login values take precedence over the stored user name and password; whatever
        // is still missing becomes "", so the Config never receives null credentials.
        username = (String) this.serverInfo.getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
        password = (String) this.serverInfo.getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");

        if (username == null) {
            username = (String) this.serverInfo.getOptions().get("SMB_USER_NAME_KEY");
        }
        if (password == null) {
            password = (String) this.serverInfo.getOptions().get("SMB_PASSWORD_KEY");
        }

        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        }


        // The key path is only read when the logon type equals the key-logon value; password
        // logons send an empty key path.
        String logonType = (String) this.serverInfo.getOptions().get("SFTP_LOGON_TYPE");
        if (logonType != null && logonType.equals("SFTP_LOGON_TYPE_KEY")) {
            keyPath = (String) this.serverInfo.getOptions().get("SFTP_KEY_PATH");
        } else {
            keyPath = "";
        }

        String pasMode = (String) this.serverInfo.getOptions().get("FTP_PASSIVE_MODE");
        if (pasMode != null && pasMode.equals("false")) {
            passiveMode = false;
        } else {
            passiveMode = true;
        }

        showHidden = AppPreferences.isShowHiddenFiles();

        // A non-empty PATH option becomes the starting directory; otherwise a path embedded in
        // HOST may supply it below.
        String initialDir = (String) this.serverInfo.getOptions().get("PATH");
        if (!MediaTypes.isEmpty(initialDir)) {
            this.rootPath = initialDir;
        }

        host = (String) this.serverInfo.getOptions().get("HOST");

        // Everything up to and including "://" is dropped, so a host written with a scheme prefix
        // keeps only the part after it.
        if (host != null && host.contains("://")) {
            int pos = host.indexOf("://");
            if (host.length() > 3) {
                host = host.substring(pos + 3);
            }
        }
        // The host is split at its first slash: "srv/pub" gives host "srv" and, when no PATH
        // option was set, rootPath "/pub". pos > 0 leaves a value that starts with "/" unsplit.
        int pos = host == null ? -1 : host.indexOf('/');
        if (pos > 0) {
            String s1 = host.substring(0, pos);
            String s2 = host.substring(pos);
            if (rootPath == null || rootPath.isEmpty()) {
                rootPath = s2;
            }
            host = s1;
        }

        // Returning here skips the port, protocol, charset and TLS settings, so those fields keep
        // their initial values.
        if (host == null || host.isEmpty()) {
            MediaTypes.logDebug("Failed to parse host : " + (String) serverInfo.getOptions().get("HOST"));
            return;
        }

        if (rootPath == null || rootPath.isEmpty()) {
            rootPath = "";
        }
        // Non-empty roots get a trailing slash, "/pub" becoming "/pub/", because child paths are
        // built by plain concatenation.
        if (rootPath.equals("")) {
        } else if (rootPath.endsWith("/")) {
        } else {
            rootPath += "/";
        }

        // A non-numeric port is ignored and the field stays 0; createKit reads this option again
        // on its own.
        String sp = (String) this.serverInfo.getOptions().get("SMB_SERVER_PORT");
        if (sp != null) {
            try {
                port = Integer.valueOf(sp);
            } catch (Exception e) {
            }
        }

        protocol = (String) this.serverInfo.getOptions().get("FTP_PROTOCOL");
        if (protocol == null || protocol.isEmpty()) {
            protocol = "FTP_PROTOCOL_PLAIN";
        }
        // An SFTP protocol type overrides whatever FTP_PROTOCOL says.
        if (serverCon.getProtocolType() == ProtocolType.ProtocolTypeSFTP) {
            protocol = "FTP_PROTOCOL_SFTP";
        }

        // Listings are decoded as UTF-8 unless SERVER_CHARSET names another charset.
        charset = (String) this.serverInfo.getOptions().get("SERVER_CHARSET");
        if (charset == null || charset.isEmpty()) {
            charset = "UTF-8";
        }

        String tlsVer = (String) this.serverInfo.getOptions().get("SETTING_FTP_TLS_VER");
        if (tlsVer != null && tlsVer.equals("SETTING_FTP_TLS_VER_1_3")) {
            tlsVersion = 13;
        } else {
            tlsVersion = 12;
        }

    }

    /**
     * Deletes depth-first: lists the folder through getInfo, removes each file and recurses into
     * each subfolder, deletes every child's local cache file, and finally deletes the folder
     * itself. A failed file delete throws and aborts the whole walk; after a cancellation break
     * the final deleteFolder call still runs.
     */
    private void deleteRecursive(FileEntry entry) throws Exception {
        if (isCancelled())
            return;

        // Each recursion level builds its own Kit, so nested folders open separate connections.
        Kit kit = createKit();

        OperationResult result = getInfo(entry);
        if (result != null && result.data != null) {
            for (int i = 0; i < ((List) result.data).size(); i++) {
                FileEntry entry2 = (FileEntry) ((List) result.data).get(i);
                // listDirectory already drops these names; they are checked again here so the
                // recursion can never reach the folder itself or its parent.
                if (MediaTypes.isEmpty(entry2.getName())
                    || entry2.getName().equals(".")
                    || entry2.getName().equals("..")) {
                    continue;
                }
                if (isCancelled())
                    break;

                if (entry2.isFolder()) {
                    deleteRecursive(entry2);
                } else {
                    boolean bRet = kit.deleteFile(entry2.getNormalizedPath());
                    if (!bRet) {
                        throw new Exception("Failed to delete");
                    }
                }

                // Cache cleanup failures are only logged, so a leftover thumbnail never stops the
                // remote delete.
                try {
                    FileEntry thumb = FileSystemFactory.toCachePath(entry2, getStore());
                    new File(thumb.getNormalizedPath()).delete();
                } catch (Exception e) {
                    MediaTypes.logException(e);
                }
            }
        }

        // The return value of deleteFolder is not checked, so a folder that is still non-empty
        // does not raise an error here.
        kit.deleteFolder(entry.getNormalizedPath());
    }

    /**
     * For JPEG names, the first bytes of the file are read through ChunkReader and run through the
     * JPEG metadata reader; any failure there is logged and does not stop the next step. The
     * thumbnail itself comes from the base class getFileInfo, and only for images of at most 50
     * MB.
     */
    private OperationResult getImageThumbnail(final FileEntry entry) {
        OperationResult result = null;
        try {
            FileSystemFactory.toThumbnailPath(entry, store);

            if (MediaTypes.isJpeg(entry.getName())) {
                InputStream inputStream = null;
                try {
                    // The read is capped at 300 KB (307200 bytes): a 120 KB file is read whole, a
                    // 2 MB file only to 307200 bytes, so the int cast cannot overflow.
                    final long NEEDED = 300 * 1024;
                    long fileSize = entry.getSize() < NEEDED ? entry.getSize() : NEEDED;
                    byte[] bEmbedded = ChunkReader.open(store, entry).read((int) fileSize, 0, true);
                    if (bEmbedded != null && bEmbedded.length > 0) {
                        inputStream = new ByteArrayInputStream(bEmbedded);
                        JpegMetadataReader.readMetadata(inputStream).getFirstDirectoryOfType(ExifInteropHandler.class);
                    }
                } catch (Exception e) {
                    MediaTypes.logException(e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                            inputStream = null;
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // 50 * 1024 * 1024 is 52428800 bytes; larger images leave result null, which
            // getFileInfo turns into a failed result.
            if (entry.getSize() <= 50 * 1024 * 1024) {
                result = super.getFileInfo(entry);
            }
        } catch (Exception e) {
            MediaTypes.logDebug("Failed to getImageThumbnail, ignored: " + entry.getName());
        }
        return result;
    }

    /**
     * Builds a new Config on every call from the fields set in the constructor; the protocol
     * string picks a default port and protocol code, and a SMB_SERVER_PORT option then replaces
     * the port.
     */
    private Kit createKit() {
        if (serverInfo == null) {
            return null;
        }

        Config config = new Config();
        // A protocol string matching none of the four values leaves the Config's own port and
        // protocol untouched.
        if (protocol.equals("FTP_PROTOCOL_PLAIN")) {
            config.port = 21;
            config.protocol = 1;
        } else if (protocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
            config.port = 21;
            config.protocol = 2;
        } else if (protocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
            config.port = 990;
            config.protocol = 3;
        } else if (protocol.equals("FTP_PROTOCOL_SFTP")) {
            config.port = 22;
            config.protocol = 4;
        }

        // A numeric option such as "2121" replaces the default of 21; a non-numeric one is ignored
        // and the default stays.
        String sp = (String) getStore().getOptions().get("SMB_SERVER_PORT");
        if (sp != null) {
            try {
                config.port = Integer.valueOf(sp).intValue();
            } catch (Exception e) {
            }
        }

        config.usePassiveMode = passiveMode;

        config.serverCharset = this.charset;
        config.rootPath = rootPath;

        config.username = this.username;
        config.password = this.password;

        config.host = host;

        config.keyPath = keyPath;

        config.tlsver = tlsVersion;
        // Only the string "true", in any letter case, turns trustServer on; an absent option
        // leaves it off.
        config.trustServer = "true".equalsIgnoreCase((String) getStore().getOptions().get("TRUSTED_SERVER"));

        return kit = new Kit(config);
    }

    /**
     * Reads up to the first 300 KB, parses the audio tags, and writes any embedded artwork to the
     * thumbnail path as raw bytes. With no artwork, the bundled default image is saved as a PNG.
     * Artwork placed past the first 300 KB is never seen, and artwork that BitmapFactory cannot
     * decode leaves result null.
     */
    private OperationResult getMusicThumbnail(FileEntry entry) {
        OperationResult result = null;
        try {
            FileEntry thumbnail = FileSystemFactory.toThumbnailPath(entry, store);

            final long NEEDED = 300 * 1024;
            long fileSize = entry.getSize() < NEEDED ? entry.getSize() : NEEDED;
            byte[] bEmbedded = ChunkReader.open(store, entry).read((int) fileSize, 0, true);
            if (bEmbedded != null && bEmbedded.length > 0) {
                TagLib tagLib = new TagLib();
                TagObject audioTag = tagLib.parseTags(bEmbedded, entry.getName());
                if (audioTag.artworkData != null) {
                    Bitmap bm = BitmapFactory.decodeByteArray(audioTag.artworkData, 0,
                            audioTag.artworkData.length);
                    if (bm != null) {
                        try {
                            // A failed write is logged but the decoded bitmap is still returned,
                            // so the caller gets an image even without a cached file.
                            FileUtils.writeByteArrayToFile(new File(thumbnail.getNormalizedPath()), audioTag.artworkData);
                        } catch (IOException e) {
                            MediaTypes.logException(e);
                        }
                        result = new OperationResult(true, bm);
                    }
                } else {
                    // No embedded artwork: fall back to the bundled default image
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                            DrawableIds.defaultAlbumArt);
                    BitmapLoader bitmapDecoder = new BitmapLoader(bm);
                    bitmapDecoder.saveToPng(thumbnail.getNormalizedPath());
                    result = new OperationResult(true, bm);
                }
            }
        } catch (Exception e) {
            MediaTypes.logDebug("Failed to getMusicThumbnail, ignored: " + entry.getName());
        }
        return result;
    }

    /**
     * Starts a download of the entry through TransferManager and asks getHttpUrl for a URL to it.
     * ThumbnailGenerator writes a frame to the thumbnail path and returns a rotation, and the
     * frame is decoded at the configured thumbnail size with that rotation and saved back as a
     * PNG.
     */
    private OperationResult getVideoThumbnail(FileEntry entry) {
        // Starts as a failed result so every path returns a non-null value.
        OperationResult result = new OperationResult(false, null);
        try {
            FileEntry thumbnail = FileSystemFactory.toThumbnailPath(entry, store);

            TransferManager.startDownload(store, entry);
            OperationResult rsHttp = getHttpUrl(entry);
            if (rsHttp != null && rsHttp.success) {
                FileHelper.ensureParentDir(thumbnail.getNormalizedPath());

                int rotate = ThumbnailGenerator.generate((String) rsHttp.data, thumbnail.getNormalizedPath());

                File tmp = new File(thumbnail.getNormalizedPath());
                if (tmp.exists()) {

                    Bitmap bm = null;
                    try {
                        int size = FileUtils2.getThumbnailSize();
                        BitmapLoader bitmapDecoder = new BitmapLoader(thumbnail.getNormalizedPath(), size,
                                size, rotate);
                        bm = bitmapDecoder.decode();
                        if (bm != null) {
                            bitmapDecoder.saveToPng(thumbnail.getNormalizedPath());
                        }
                    } catch (OutOfMemoryError ex) {
                    }

                    // An OutOfMemoryError while decoding leaves bm null, which yields a failed
                    // result here rather than an error.
                    result = new OperationResult(bm != null ? true : false, bm);
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        } finally {
            // Runs on every path, including failures, so the transfer started above does not
            // outlive this call.
            TransferManager.cancelAll();
        }
        return result;
    }


    /**
     * Affects later listings only; children already stored in directoryCache keep the filtering
     * that was in effect when they were listed.
     */
    @Override
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }


    /**
     * Renames the entry inside its own parent to fileName. Folders get a trailing slash, so parent
     * "/pub/" and "docs" give "/pub/docs/". The parent path must already end with "/" because it
     * is concatenated directly.
     */
    @Override
    public OperationResult createFile(FileEntry entry, String fileName) {
        try {
            Kit kit = createKit();

            String destPath = entry.getParent().getNormalizedPath() + fileName;
            if (entry.isFolder()) {
                destPath += "/";
            }
            boolean bRet = kit.renamePath(entry.getNormalizedPath(), destPath);
            if (bRet) {
                return new OperationResult(true);
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
            OperationResult result = new OperationResult(false, e);
            return result;
        }
        return new OperationResult(false);
    }

    @Override
    public OperationResult createFolder2(FileEntry parent, String fileName) {
        try {
            Kit kit = createKit();
            // Calls uploadFromLocal with the remote path parent plus name and an empty local
            // source; the progress callback always returns true, so the call is never asked to
            // stop.
            kit.uploadFromLocal(parent.getNormalizedPath() + fileName, "", (sent, total) -> {
                return true;
            });
        } catch (Exception e) {
            MediaTypes.logException(e);
            OperationResult result = new OperationResult(false,
                    new ProviderException(e.getLocalizedMessage(), 1002));
            return result;
        }
        return new OperationResult();
    }

    @Override
    public OperationResult getInfo(FileEntry entry) {
        // Lists with symbolic-link resolution turned on, which deleteRecursive relies on to see
        // folder flags of linked entries.
        return listDirectory(entry, true);
    }

    /**
     * Deletes every item in the list: folders through deleteRecursive, files through
     * kit.deleteFile, then the local cache file for each. A cancellation ends the loop but still
     * reports success; an exception from deleteRecursive stops the remaining items and returns
     * failure with that exception.
     */
    @Override
    public OperationResult getInfoList(List itemList) {
        try {
            Kit kit = createKit();
            for (int i = 0; i < itemList.size(); i++) {
                if (isCancelled()) {
                    break;
                }
                FileEntry aFile = (FileEntry) itemList.get(i);
                // Items without a path are skipped, so an unresolved entry can never become a
                // delete of the server's current directory.
                if (aFile.getNormalizedPath() == null || aFile.getNormalizedPath().equals("")) {
                    continue;
                }
                if (aFile.isFolder()) {
                    deleteRecursive(aFile);
                    try {
                        FileEntry thumb = FileSystemFactory.toCachePath(aFile, getStore());
                        new File(thumb.getNormalizedPath()).delete();
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }
                } else {
                    // The boolean from deleteFile is ignored here, so a file the server refuses to
                    // delete still counts as done.
                    kit.deleteFile(aFile.getNormalizedPath());

                    try {
                        FileEntry thumb = FileSystemFactory.toCachePath(aFile, getStore());
                        new File(thumb.getNormalizedPath()).delete();
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
            OperationResult result = new OperationResult(false, e);
            return result;
        }
        return new OperationResult(true);
    }

    /**
     * Returns true for items that must not appear in a listing. Null metadata, empty names, "."
     * and ".." are always dropped. With showHidden off, the Kit's hidden flag, names starting with
     * ".", a $RECYCLE.BIN folder and Thumbs.db or desktop.ini files, in any letter case, are also
     * dropped, so ".profile" shows only when hidden files are enabled.
     */
    private boolean isFilteredOut(FileMeta meta) {
        if (meta == null) {
            return true;
        }
        String filename = meta.name;
        if (filename == null || filename.equals("") || filename.equals(".")
                || filename.equals("..")) {
            return true;
        }

        try {
            if (showHidden == false) {
                if (meta.isHidden) {
                    return true;
                }

                if (filename.length() >= 1 && filename.charAt(0) == '.') {
                    return true;
                }

                if (meta.isDirectory &&
                        filename.equalsIgnoreCase("$RECYCLE.BIN")) {
                    return true;
                }

                if (meta.isDirectory == false &&
                        filename.equalsIgnoreCase("Thumbs.db")) {
                    return true;
                }

                if (meta.isDirectory == false &&
                        filename.equalsIgnoreCase("desktop.ini")) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Fetches the directory from the Kit, repairs unnamed items from their raw listing lines,
     * filters them, and builds FileEntry children. The boolean only controls symbolic-link
     * resolution; timestamps are set either way. Connection and listing failures become
     * ProviderException results rather than propagating.
     */
    public OperationResult listDirectory(FileEntry entry, boolean getLastModified) {
        try {
            List itemList = new ArrayList();

            Kit kit = createKit();

            String tpath = entry.getNormalizedPath();
            // Folder paths get a trailing slash before listing, "/pub" becoming "/pub/"; an empty
            // path is sent unchanged so the server lists its current directory.
            if (entry.isFolder() && !tpath.equals("")) {
                if (!tpath.endsWith("/")) {
                    tpath += "/";
                }
            }
            FileMeta[] arrMeta = kit.contentsOfDirectory(tpath);

            // On the first non-empty listing after getRoot, the caller's entry path is replaced
            // with the working directory reported by the server. Clearing the flag makes this
            // happen only once per getRoot.
            if (store.isHidden() && arrMeta.length > 0) {
                if (!MediaTypes.isEmpty(arrMeta[0].pwd)) {
                    if (!entry.getNormalizedPath().equals(arrMeta[0].pwd)) {
                        entry.setPath(arrMeta[0].pwd);
                    }
                }
                store.setHidden(false);
            }

            for (FileMeta meta : arrMeta) {
                // Cancellation resets the flag and returns an empty default result, discarding
                // children already built.
                if (isCancelled()) {
                    setCancelled(false);
                    return new OperationResult();
                }
                // With neither a name nor a raw line there is nothing to parse, so the item is
                // skipped.
                if (meta.rawString == null && meta.name == null) {
                    MediaTypes.logMessage("Corrupt data, rawString and name both are null");
                    continue;
                }
                // No name from the server: parse the raw listing line instead
                if (MediaTypes.isEmpty(meta.name)) {
                    boolean parsed = false;
                    try {
                        MLSxEntryParser mlsx = new MLSxEntryParser();
                        UnixFTPEntryParser unix = new UnixFTPEntryParser(null, true);
                        UnixFTPEntryParser unixNoRecentDate = new UnixFTPEntryParser(null, false);
                        NTFTPEntryParser ntftp = new NTFTPEntryParser();
                        try {
                            // CompositeFileEntryParser tries the parsers in this order and keeps
                            // the first one that accepts a line. A new composite is built for each
                            // item, so every raw line starts the search from MLSx again.
                            CompositeFileEntryParser composite = new CompositeFileEntryParser(new FTPFileEntryParser[]{
                                    mlsx, unix, unixNoRecentDate, ntftp,
                                    new MacOsPeterFTPEntryParser(null),
                                    new VMSVersioningFTPEntryParser(null),
                                    new OS2FTPEntryParser(null),
                                    new MVSFTPEntryParser(),
                                    new NetwareFTPEntryParser(null)
                            });
                            // When no parser matches, parseFTPEntry returns null and the next call
                            // throws; the inner catch leaves parsed false and the item is dropped
                            // below.
                            FTPFile file = composite.parseFTPEntry(meta.rawString);
                            meta.name = file.getName();
                            if (file.isSymbolicLink()) {
                                meta.symLink = file.getLink();
                            }
                            if (file.isDirectory()) {
                                meta.isDirectory = true;
                            } else {
                                meta.isDirectory = false;
                                meta.fileSize = file.getSize();
                            }
                            // A parsed line without a timestamp makes getTimestamp return null, so
                            // this throws and the item is dropped even though its name was already
                            // filled in.
                            meta.modificationTime = file.getTimestamp().getTimeInMillis();
                            parsed = true;
                        } catch(Exception e) {
                        }
                    } catch(Exception e) {
                    }
                    if (!parsed) {
                        MediaTypes.logDebug("Parse FTP result failed, ignored this item, rawstring:\n" + meta.rawString + "\n");
                        continue;
                    }
                }

                String filename = meta.name;

                // Filtering happens after the raw-line repair so names recovered from the listing
                // are filtered the same way as names sent by the server.
                if (isFilteredOut(meta)) {
                    continue;
                }

                FileEntry e = new FileEntry();
                e.setServerId(getStore().getUuid());
                e.setProtocolType(store.getProtocolType());

                // Child paths are the parent path plus the name, with a slash inserted only when
                // missing: "/pub/" and "/pub" both give "/pub/a.txt".
                if (entry.getNormalizedPath().endsWith("/")) {
                    e.setPath(entry.getNormalizedPath() + filename);
                } else {
                    e.setPath(entry.getNormalizedPath() + "/" + filename);
                }
                // The owner field holds the server's working directory; resolveFile uses it as the
                // base for relative link targets.
                e.setOwner(meta.pwd);

                try {
                    if (meta.isDirectory) {
                        e.setFolder(true);
                        // A trailing slash is removed from folder display names only; the path
                        // keeps it, so "docs/" has name "docs" and a path ending "docs/".
                        if (filename.endsWith("/")) {
                            e.setName(filename.substring(0, filename.length() - 1));
                        } else {
                            e.setName(filename);
                        }
                    } else {
                        e.setFolder(false);
                        e.setName(filename);
                        e.setSize(meta.fileSize);
                    }
                    e.setParent(entry);
                    // The link target is stored as the entry's hash and resolveFile replaces the
                    // entry path with the target path; the target's folder flag and size are
                    // copied while the link keeps its own name. resolveFile lists with resolution
                    // off, so links inside that lookup are not followed further.
                    if (meta.symLink != null && getLastModified) {
                        e.setHash(meta.symLink);
                        FileEntry resolvedFile = resolveFile(e);
                        if (resolvedFile != null) {
                            e.setFolder(resolvedFile.isFolder());
                            e.setSize(resolvedFile.getSize());
                        }
                    }

                    // Any failure while building one child is logged and drops only that child,
                    // not the whole listing.
                    e.setLastModified((long) meta.modificationTime);
                } catch (Exception ex) {
                    MediaTypes.logException(ex);
                    continue;
                }
                itemList.add(e);
            }
            return new OperationResult(itemList);
        } catch (Exception e) {
            // A "Login Denied" message maps to error code 3; every other failure maps to 1002,
            // except the Kit's own ProviderException (11000: certificate not trusted).
            if (e instanceof ProviderException) {
                return new OperationResult(false, e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Login Denied")) {
                String message = e.getLocalizedMessage();
                ProviderException pe = new ProviderException(message, 3);
                OperationResult or = new OperationResult(false, pe);
                return or;
            } else {
                String message = e.getLocalizedMessage();
                ProviderException pe = new ProviderException(message, 1002);
                OperationResult or = new OperationResult(false, pe);
                return or;
            }
        }
    }

    /**
     * Turns a link target stored in the entry's hash into an absolute path and looks that path up
     * in its parent directory's listing. The entry's path is changed to the target even when the
     * lookup finds nothing, and in that case the same entry comes back.
     */
    public FileEntry resolveFile(FileEntry entry) {
        try {
            String link = entry.getHash();

            if (MediaTypes.isEmpty(link)) {
                return entry;
            }

            // Relative targets are rebuilt on top of the owner directory: "." pieces are skipped,
            // ".." pieces apply MediaTypes.getParentPath, and all other pieces are added with
            // joinPath.
            if (!link.startsWith("/")) {
                link = entry.getOwner();
                String[] pieces = entry.getHash().split("/");
                for (String piece : pieces) {
                    if (piece.equals("."))
                        continue;
                    if (piece.equals("..")) {
                        link = MediaTypes.getParentPath(link);
                    } else {
                        link = MediaTypes.joinPath(link, piece);
                    }
                }
            }
            entry.setPath(link);

            String parentPath = MediaTypes.getParentPath(link);
            String fileName = MediaTypes.getFileName(link);

            // The parent is listed only on a cache miss, and only successful listings are stored,
            // so a failed lookup is retried the next time.
            List subList = (List) directoryCache.get(parentPath);
            if (subList == null) {
                FileEntry parent = new FileEntry();
                parent.setFolder(true);
                parent.setPath(parentPath);
                OperationResult rs = listDirectory(parent, false);
                if (rs.success && rs.data != null) {
                    subList = (List) rs.data;

                    directoryCache.put(parentPath, subList);
                }
            }
            if (subList != null) {
                for (FileEntry subFile : (List<FileEntry>) subList) {
                    // Returns the cached FileEntry itself, so every link to the same target shares
                    // one object.
                    if (subFile.getName().equals(fileName)) {
                        return subFile;
                    }
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return entry;
    }

    /**
     * Uploads the local file at the src path into the target folder under the same name, reporting
     * progress through reportUploadProgress, which returns false once cancelled. The target path
     * must end with "/" because the name is appended directly. On success a clone of the target
     * describes the new remote file.
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry src, FileEntry target, ProgressListener2 listener) {
        try {
            Kit kit = createKit();

            String dest = target.getNormalizedPath() + src.getName();
            String source = src.getNormalizedPath();

            kit.uploadFromLocal(dest, source, (sent, total) -> {
                return reportUploadProgress(listener, sent, total);
            });

            if (!isCancelled()) {
                try {
                    File file = new File(source);
                    // The local modification time is in milliseconds and updateTimestamp receives
                    // whole seconds: 1500 ms becomes 1. Any failure here is ignored and the upload
                    // still counts as done.
                    kit.updateTimestamp(dest, file.lastModified() / 1000, file.lastModified() / 1000);
                } catch (Exception e) {
                }
            }

            FileEntry file = target.clone();
            file.setName(src.getName());
            file.setPath(target.getNormalizedPath() + src.getName());
            file.setParent(target);
            file.setFolder(false);
            return new OperationResult(true, file);

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false,
                    new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    @Override
    public OperationResult renameFile(FileEntry src, String dstName) {
        FileEntry file = src.clone();
        try {
            // Creates a folder named dstName inside src, so src "/pub/" and "new" give
            // "/pub/new/"; the returned clone names src as its parent.
            String targetPath = src.getNormalizedPath() + dstName + "/";
            file.setParent(src);
            file.setPath(targetPath);
            file.setName(dstName);
            Kit kit = createKit();
            kit.createFolder(targetPath);
        } catch (Exception e) {
            OperationResult result = new OperationResult(false,
                    new ProviderException(e.getLocalizedMessage(), 1020));
            return result;
        }
        return new OperationResult(true, file);
    }

    @Override
    public InputStream openInputStream2(FileEntry entry) {
        // Clears any earlier cancellation so reads on the new stream are not stopped by a stale
        // flag.
        setCancelled(false);
        // Streams the file through a ChunkReader opened on the store, tracking its own byte offset
        // and passing that offset to every read, so no connection state is kept between calls.
        class FtpInputStream extends InputStream {
            long offset = 0;
            FileEntry file;
            ChunkReader reader;
            ServerConnection server;

            /**
             * Returns -1 at or past the entry's size or on a read error, and 0 when the reader
             * returns null. Otherwise the bytes are copied into b and the offset moves forward by
             * the number of bytes the reader returned.
             */
            public int read(byte[] b, int off, int len) {
                if (b == null)
                    throw new NullPointerException();
                else if (off < 0 || len < 0 || len > b.length - off)
                    throw new IndexOutOfBoundsException();
                if (len == 0)
                    return 0;
                if (offset >= file.getSize())
                    return -1;

                try {
                    byte[] bRead = reader.read(len, offset, isRunning());
                    if (bRead == null)
                        return 0;
                    int iReq = bRead.length;
                    for (int i = 0; i < bRead.length && i <= len; i++) {
                        b[off + i] = bRead[i];
                    }
                    if (iReq > 0) {
                        offset += iReq;
                    }
                    return iReq;
                } catch (Exception e) {
                    MediaTypes.logException(e);
                    return -1;
                }
            }

            public int read(byte[] b) {
                return read(b, 0, b.length);
            }

            public int read() {
                byte[] b = new byte[1];
                int count = read(b, 0, 1);
                if (count < 0) {
                    return -1;
                }
                return b[0] & 0xFF;
            }

            /**
             * Reports at most 64 KB (65536 bytes); a file with 10 bytes left reports 10.
             */
            public int available() {
                long av = file.getSize() - offset;
                if (av > 64 * 1024) {
                    return 64 * 1024;
                }
                return (int) av;
            }

            /**
             * Skipping only moves the offset and returns n even past the end; the next read then
             * sees offset at or beyond the size and returns -1.
             */
            public long skip(long n) {
                close();
                offset += n;
                return n;
            }

            /**
             * Nothing is released here; the ChunkReader opened in the constructor is not closed by
             * this stream.
             */
            public void close() {
            }

            public FtpInputStream(ServerConnection server, FileEntry file) {
                this.server = server;
                this.file = file;
                reader = ChunkReader.open(server, file);
            }
        }
        return new FtpInputStream(store, entry);
    }

    /**
     * Downloads the remote src into the local dst path, reporting progress through
     * reportDownloadProgress, which stops the transfer once cancelled. When not cancelled, the
     * local file takes src.getLastModified as its modification time, which setLastModified expects
     * in milliseconds; a value of 0 or less leaves the download's own time.
     */
    @Override
    public OperationResult copyFile(FileEntry src, FileEntry dst, ProgressListener2 listener) {
        try {
            Kit kit = createKit();

            kit.downloadToLocal(src.getNormalizedPath(), dst.getNormalizedPath(), (received, total) -> {
                return reportDownloadProgress(listener, received, total);
            });

            if (!isCancelled()) {
                try {
                    File file = new File(dst.getNormalizedPath());
                    if (file.exists()) {
                        long modified = src.getLastModified();
                        if (modified > 0) {
                            file.setLastModified(modified);
                        }
                    }
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false,
                    new ProviderException(e.getLocalizedMessage(), 1002));
        }
        return new OperationResult();
    }

    @Override
    public OperationResult deleteFile(FileEntry entry) {
        try {
            String localIP = FileUtils2.getLocalIpAddress(AppConstants.mainActivity);
            StringBuffer sb = new StringBuffer();
            // Builds a URL on this device's local HTTP server from the local IP, the server port
            // and the Uri-encoded entry name, with no call to the FTP server; "my file.mp4"
            // becomes "my%20file.mp4".
            sb.append("http://").append(localIP).append(":")
                    .append(FileUtils2.getServerPort()).append("/").append(Uri.encode(entry.getName()));
            return new OperationResult(true, sb.toString());
        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    /**
     * Moves each item into destDir by renaming it on the server, adding a trailing slash for
     * folders. The first rename that returns false ends the loop, and items already moved stay
     * moved. destDir's path must end with "/".
     */
    @Override
    public OperationResult listChildren(List itemlist, FileEntry destDir) {
        try {
            Kit kit = createKit();
            for (int i = 0; i < itemlist.size(); i++) {
                FileEntry aFile = (FileEntry) itemlist.get(i);
                String file1 = aFile.getNormalizedPath();
                String fileName = aFile.getName();
                String file2 = destDir.getNormalizedPath() + fileName;

                if (aFile.isFolder()) {
                    file2 += "/";
                }
                boolean bRet = kit.renamePath(file1, file2);
                if (bRet == false) {
                    return new OperationResult(false);
                }
            }
            return new OperationResult(true);
        } catch (Exception e) {
            MediaTypes.logException(e);
            OperationResult or = new OperationResult(false, e);
            return or;
        }
    }

    /**
     * Returning false tells the Kit to stop the download; a null listener still lets the transfer
     * run to the end.
     */
    private boolean reportDownloadProgress(ProgressListener2 l, long received, long total) {
        if (isCancelled()) {
            return false;
        }
        if (l == null) {
            return true;
        }
        l.onProgress(received, total);
        return true;
    }

    /**
     * Same contract as reportDownloadProgress, used for uploads: false stops the transfer and a
     * null listener keeps it running.
     */
    private boolean reportUploadProgress(ProgressListener2 l, long sent, long total) {
        if (isCancelled()) {
            return false;
        }
        if (l == null) {
            return true;
        }
        l.onProgress(sent, total);
        return true;
    }

    /**
     * Hands each downloaded chunk to the filter as a fresh byte array, and the filter's answer
     * decides whether the download goes on. On cancellation or a null buffer the filter first
     * receives null as an end signal and the download stops; any exception also stops it.
     */
    private boolean onDownloadChunk(FileSystem.ByteFilter bf, ByteBuffer bb, long offset, long len) {
        try {
            if (isCancelled() || bb == null) {
                bf.accept(null);
                return false;
            }
            int len2 = bb.remaining();
            if (len2 < 0) {
                return true;
            }
            byte[] buffer = new byte[len2];
            bb.get(buffer, 0, len2);

            return bf.accept(buffer);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ignores the offset and length and depends only on the cancellation flag.
     */
    private boolean continueDownload(long offset, long len) {
        return !isCancelled();
    }

    /**
     * Streams the file from startPos to its end through the filter: a size of 1000 and startPos
     * 200 request 800 bytes starting at offset 200. A null filter, a startPos at or past the size,
     * or any exception returns false.
     */
    @Override
    public boolean scanFile(FileEntry entry, long startPos, FileSystem.ByteFilter byteFilter) {
        try {
            if (byteFilter == null || startPos >= entry.getSize()) {
                return false;
            }
            Kit kit = createKit();
            boolean bRet = kit.downloadData(entry.getNormalizedPath(), startPos, entry.getSize() - startPos,
                    (bb, offset, len) -> {
                        return onDownloadChunk(byteFilter, bb, offset, len);
                    }, (offset, len) -> {
                        return continueDownload(offset, len);
                    });
            return bRet;
        } catch (Exception e) {

        }
        return false;
    }


    @Override
    public OperationResult getFileInfo(FileEntry src) {
        OperationResult result = null;
        if (MediaTypes.isImage(src.getName())) {
            result = getImageThumbnail(src);
        } else if (MediaTypes.isAudio(src.getName())) {
            result = getMusicThumbnail(src);
        } else if (MediaTypes.isVideo(src.getName())) {
            result = getVideoThumbnail(src);
        }
        // Thumbnails are chosen from the file name in the order image, audio, video; other types,
        // and helpers that return null, give a failed result instead of null.
        return result == null ? new OperationResult(false) : result;
    }

}
