/*
 * Maps the app's slash-separated file entries onto a document tree that the user granted through
 * the Storage Access Framework, and runs listing, creation, rename, delete, move, copy and
 * thumbnail work against it. Each lookup starts from the persisted tree URI whose path and host
 * match two values kept in the store options. It then walks the child listings name by name,
 * unless the entry already carries a cached DocumentFile. Listing stores each child's DocumentFile
 * on its entry, so later calls skip the walk. The copy loops poll the shared cancel flag between
 * reads, delete the partial target and reset the flag when it is set.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.drew.imaging.jpeg.JpegMetadataReader;

import exif.ExifInteropHandler;
import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.TransferManager;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.StringIds;
import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Uses the context, store and cancel flag inherited from AbstractFileService.
 */
public class SafFileProvider extends AbstractFileService {

	/**
	 * Walks pathArray one name at a time from currentFolder, moving to the first listed child
	 * whose name matches, and returns null as soon as a segment has no match. An empty array also
	 * returns null, because found never becomes true. Each step costs a full listFiles call, so
	 * deeper paths mean more provider queries.
	 */
	private DocumentFile findChild(final DocumentFile currentFolder, final String[] pathArray) {
		boolean found = false;
		DocumentFile currentWalkObject = currentFolder;
		int idx = 0;
		for (; idx < pathArray.length; idx++) {
			found = false;
			final String name = pathArray[idx];
			for (final DocumentFile docFile : currentWalkObject.listFiles()) {
				if (name.equals(docFile.getName())) {
					// idx is always within bounds here, so this skips a match whenever the node
					// being searched is not a directory; a path that continues below a file
					// resolves to null.
					if (idx <= pathArray.length - 1 && !currentWalkObject.isDirectory()) {
						continue;
					}
					found = true;
					currentWalkObject = docFile;
					break;
				}
			}
			if (!found) {
				break;
			}
		}
		if (found) {
			// FOUND OBJECT
			return currentWalkObject;
		}

		return null;
	}

	private OperationResult probeStream(final FileEntry entry) {
		FileSystemFactory.toThumbnailPath(entry, store);
		final DocumentFile file = this.getDocumentFile(entry);
		if (file == null) {
			MediaTypes.logDebug("Failed to get document file");
			return new OperationResult(false);
		}
		// For JPEG names, opens the document and runs the EXIF reader over it. Any parse failure
		// is only logged, and the finally block closes the stream either way.
		if (MediaTypes.isJpeg(entry.getName())) {
			InputStream is = null;
			try {
				// Parse the EXIF data of the jpeg image.
				is = this.context.getContentResolver().openInputStream(file.getUri());
				JpegMetadataReader.readMetadata(is).getFirstDirectoryOfType(ExifInteropHandler.class);
			} catch (final Exception e) {
				MediaTypes.logException(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (final IOException e) {
						// Ignore
					}
				}
			}
		}
		// Calls the superclass getFileInfo, not this class's override, which would dispatch image
		// names back here and recurse.
		return super.getFileInfo(entry);
	}

	/**
	 * Reads up to about 300 KB from the start of the audio file into memory and hands it to
	 * TagLib. It returns the embedded cover as a bitmap and also writes the raw cover bytes to the
	 * thumbnail path. When no cover is tagged, the bundled default artwork is saved there as PNG
	 * instead. Returns null when reading failed, was cancelled or the cover bytes do not decode;
	 * getFileInfo turns that null into a failure.
	 */
	private OperationResult extractArtwork(final FileEntry entry) {
		final FileEntry cloneFile = FileSystemFactory.toThumbnailPath(entry, store);
		final DocumentFile file = this.getDocumentFile(entry);
		OperationResult result = null;
		if (file == null) {
			MediaTypes.logDebug("Failed to get document file");
			return new OperationResult(false);
		}

		final byte[] PARSE_BYTE_ARRAY = new byte[100 * 1024];
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		// Cap the output to 300kb to prevent the whole file being streamed.
		final long PARSE_BYTES_MAX = 300 * 1024;
		long count = 0;
		long pos = 0;
		byte[] mp3HeadBuffer = null;
		try {
			is = this.context.getContentResolver().openInputStream(file.getUri());
			baos = new ByteArrayOutputStream();
			do {
				count = is.read(PARSE_BYTE_ARRAY);
				// The stream ended before the cap, so the whole short file becomes the tag buffer.
				if (-1 == count) {
					mp3HeadBuffer = baos.toByteArray();
					break;
				}
				baos.write(PARSE_BYTE_ARRAY, 0, (int) count);
				pos += count;
				// Enough header data has been read.
				if (pos >= PARSE_BYTES_MAX) {
					mp3HeadBuffer = baos.toByteArray();
					break;
				}
			} while (!this.cancelled);
		} catch (final IOException e) {
			// Ignore
		} finally {
			if (is != null) {
				try {
					is.close();
					baos.close();
				} catch (final IOException e) {
					// Ignore
				}
			}
		}
		if (mp3HeadBuffer != null) {
			final TagLib t = new TagLib();
			final TagObject tObj = t.parseTags(mp3HeadBuffer, entry.getName());
			if (tObj.artworkData != null) {
				final Bitmap bmp = BitmapFactory.decodeByteArray(tObj.artworkData, 0, tObj.artworkData.length);
				if (bmp != null) {
					// Save the large artwork image for later.
					try {
						// Writes the undecoded tag bytes rather than a re-encoded bitmap, so the
						// thumbnail path keeps the cover's own format. A write failure is logged,
						// but the bitmap is still returned.
						FileUtils.writeByteArrayToFile(new File(cloneFile.getNormalizedPath()), tObj.artworkData);
					} catch (final IOException e) {
						MediaTypes.logException(e);
					}
					result = new OperationResult(true, bmp);
				}
			} else {
				// Use the default image
				final Bitmap defaultBmp = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.defaultArtwork);
				new BitmapLoader(defaultBmp).saveToPng(cloneFile.getNormalizedPath());
				result = new OperationResult(true, defaultBmp);
			}
		}
		return result;
	}

	/**
	 * Returns the persisted permission URI whose path and host equal the two strings saved in the
	 * store options. Returns null when none of the app's persisted grants match.
	 */
	private Uri findPersistedTreeUri() {
		final String uriPath = (String) this.store.getOptions().get("STORAGE_DOCUMENT_URI_PATH_KEY");
		final String uriHost = (String) this.store.getOptions().get("STORAGE_DOCUMENT_URI_HOST_KEY");
		final List<UriPermission> uriPerms = this.context.getContentResolver().getPersistedUriPermissions();
		for (final UriPermission p : uriPerms) {
			final Uri u = p.getUri();
			final String host = u.getHost();
			if (uriPath.equals(u.getPath()) && uriHost.equals(host)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Starts a transfer for the video entry, asks for an HTTP URL to it and lets
	 * ThumbnailGenerator write an image to the thumbnail path. It then decodes that image scaled
	 * to the thumbnail size with the reported rotation and overwrites the file as PNG.
	 */
	private OperationResult generateThumbnail(final FileEntry entry) {
		final OperationResult result = new OperationResult(false, null);
		try {
			final FileEntry cloneFile = FileSystemFactory.toThumbnailPath(entry, this.store);
			TransferManager.startDownload(this.store, entry);
			final OperationResult urlResult = getHttpUrl(entry);
			if (urlResult == null || !urlResult.success) {
				return result;
			}
			FileHelper.ensureParentDir(cloneFile.getNormalizedPath());
			// generate returns the rotation that BitmapLoader applies below. Success is judged by
			// whether the output file exists, not by this value.
			final int rotation = ThumbnailGenerator.generate((String) urlResult.data, cloneFile.getNormalizedPath());
			if (!new File(cloneFile.getNormalizedPath()).exists()) {
				return result;
			}
			Bitmap bmp = null;
			try {
				final int rqPx = FileUtils2.getThumbnailSize();
				final BitmapLoader bitmapLoader = new BitmapLoader(cloneFile.getNormalizedPath(), rqPx, rqPx, rotation);
				bmp = bitmapLoader.decode();
				if (bmp != null) {
					bitmapLoader.saveToPng(cloneFile.getNormalizedPath());
				}
			} catch (final OutOfMemoryError e) {
				// Ignore
			}
			return new OperationResult(bmp != null, bmp);
		} catch (final Exception e) {
			MediaTypes.logException(e);
			return result;
		} finally {
			TransferManager.cancelAll();
		}
	}

	/**
	 * Null, empty, "." and ".." are always hidden. Other dot-prefixed names such as ".nomedia" are
	 * hidden only while the show-hidden preference is off.
	 */
	private boolean isHiddenName(final String fileName) {
		if (null == fileName || true == fileName.isEmpty()) {
			return true;
		}
		if (fileName.equals(".") || fileName.equals("..")) {
			return true;
		}
		return !AppPreferences.isShowHiddenFiles() && fileName.startsWith(".");
	}

	/**
	 * Shows a dialog asking the user to grant a storage folder. The select button launches the
	 * system folder picker with request code 142, so the picked tree comes back to the activity's
	 * onActivityResult under that code.
	 */
	public static void showStoragePermissionDialog(final Activity activity) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(StringIds.sdcardPermissionTitle);
		alert.setMessage(StringIds.sdcardPermissionMessage);

		alert.setPositiveButton(StringIds.sdcardPermissionSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, 142);
			}
		});

		alert.setNegativeButton(StringIds.cancel, null);

		alert.setNeutralButton(StringIds.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final Uri u = Uri.parse(FileUtils2.getWebsiteUrl(activity) + "/fileexplorer/androidhelp/help_android.php?section=sdcard");
				// Starting the viewer can throw when no app handles the view intent; the exception
				// is ignored.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, u));
				} catch (final Exception ex) {
					// Ignore
				}
			}
		});
		alert.create().show();

	}

	/**
	 * Copies one document to a new name inside the tree. Returns false if the source is missing,
	 * the target already exists or the target's parent cannot be resolved. The target is created
	 * with the MIME type guessed from the new name, falling back to application/octet-stream.
	 */
	public boolean copyFile(final FileEntry fileEntry, final FileEntry newFileEntry) {
		OutputStream os = null;
		InputStream is = null;
		DocumentFile newDocFile = null;
		try {
			final DocumentFile file = this.getDocumentFile(fileEntry);
			if (file == null) {
				return false;
			}

			final DocumentFile newFile = this.getDocumentFile(newFileEntry);
			if (newFile != null) {
				return false;
			}

			final DocumentFile dir = this.getDocumentFile(newFileEntry.getParent());
			if (dir == null) {
				return false;
			}
			final String newFileType = MediaTypes.getMimeType(newFileEntry.getName());
			newDocFile = dir.createFile(newFileType == null ? "application/octet-stream" : newFileType, newFileEntry.getName());
			os = this.context.getContentResolver().openOutputStream(newDocFile.getUri());
			is = this.context.getContentResolver().openInputStream(file.getUri());
			final byte[] array = new byte[60 * 1000];
			while (true) {
				final int length = is.read(array);
				// Cancellation is checked after each read and before the write. A cancel therefore
				// drops the chunk just read, removes the partial target and clears the flag, so
				// the next operation starts uncancelled.
				if (this.isCancelled()) {
					try {
						os.close();
						newDocFile.delete();
					} catch (final Exception ex) {
					}
					try {
						is.close();
					} catch (final Exception ex2) {
					}
					this.setCancelled(false);
					return false;
				}
				// read returns -1 at end of stream; a zero count is also treated as the end here.
				if (length <= 0) {
					break;
				}
				try {
					os.write(array, 0, length);
				} catch (final Exception e) {
					try {
						os.close();
						newDocFile.delete();
					} catch (final Exception ex3) {
					}
					try {
						is.close();
					} catch (final Exception ex4) {
					}
					this.setCancelled(false);
					return false;
				}
			}
			try {
				os.close();
			} catch (final Exception ex5) {
			}
			try {
				is.close();
			} catch (final Exception ex6) {
			}
			return true;
		} catch (final Exception e4) {
			// Any other exception lands here, including the one thrown when createFile gives null.
			// The target is deleted if it had been created.
			MediaTypes.logException(e4);
			IOUtils.closeQuietly(os);
			if (newDocFile != null) {
				newDocFile.delete();
			}
			IOUtils.closeQuietly(is);
			return false;
		}
	}

	/**
	 * Returns the entry's cached DocumentFile when present. Otherwise it splits the normalized
	 * path on "/", drops the segments MediaTypes.isEmpty flags, and walks from the tree root. For
	 * "/Music/Rock/", the split gives "", "Music" and "Rock", so the walk looks up Music, then
	 * Rock. A path of "/" splits to an empty array and returns the root itself. The walked result
	 * is not stored on the entry.
	 */
	public DocumentFile getDocumentFile(final FileEntry entry) {
		if (entry.getDocumentFile() != null) {
			return entry.getDocumentFile();
		}
		entry.getNormalizedPath();
		final String[] array = entry.getNormalizedPath().split("/");
		final DocumentFile rootFile = this.getRootDocumentFile();
		if (rootFile == null) {
			return null;
		}
		if (array.length == 0) {
			return rootFile;
		}
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < array.length; ++i) {
			if (!MediaTypes.isEmpty(array[i])) {
				names.add(array[i]);
			}
		}
		final String[] arrayFromList = names.toArray(new String[0]);
		return this.findChild(rootFile, arrayFromList);
	}

	/**
	 * Builds the tree root from the matching persisted URI. Any exception is logged and gives
	 * null.
	 */
	public DocumentFile getRootDocumentFile() {
		try {
			final Uri uri = this.findPersistedTreeUri();
			if (uri == null) {
				return null;
			}
			final DocumentFile rootFile = DocumentFile.fromTreeUri(this.context, uri);
			if (rootFile != null) {
				return rootFile;
			}
		} catch (final Exception ex) {
			MediaTypes.logException(ex);
		}
		return null;
	}

	/**
	 * Gives up both read and write access on the matching tree. After that, the grant no longer
	 * appears among persisted permissions, so root lookups return null.
	 */
	public void releaseUriPermission() {
		try {
			final Uri uri = this.findPersistedTreeUri();
			if (uri != null) {
				this.context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		} catch (final Exception e) {
			MediaTypes.logException(e);
		}
	}

	/**
	 * Lists the visible children of parentEntry as new entries tied to this store, each caching
	 * its DocumentFile. Error code 12001 marks a parent that cannot be resolved, for example when
	 * no tree is granted.
	 */
	@Override
	public OperationResult getInfo(final FileEntry parentEntry) {
		final List<FileEntry> files = new ArrayList<>();
		try {
			final DocumentFile parentFile = this.getDocumentFile(parentEntry);
			if (parentFile == null) {
				return new OperationResult(false, new ProviderException("Insufficient SDCard write permission.", 12001));
			}
			final DocumentFile[] documentList = parentFile.listFiles();
			for (final DocumentFile docFile : documentList) {
				final String fileName = docFile.getName();
				if (this.isHiddenName(fileName)) {
					continue;
				}
				final FileEntry fileEntry = new FileEntry();

				fileEntry.setServerId(this.getStore().getUuid());
				fileEntry.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
				fileEntry.setName(fileName);
				fileEntry.setParent(parentEntry);
				fileEntry.setDocumentFile(docFile);

				if (docFile.isDirectory()) {
					fileEntry.setFolder(true);
					// Appends to the parent's normalized path, so parent "/Music/" and child
					// "Rock" give "/Music/Rock/" for a folder or "/Music/Rock" for a file. This
					// expects the parent path to end with "/".
					fileEntry.setPath(parentEntry.getNormalizedPath() + fileName + "/");
				} else {
					fileEntry.setFolder(false);
					// Size is set only for files.
					fileEntry.setSize(docFile.length());
					fileEntry.setPath(parentEntry.getNormalizedPath() + fileName);
				}
				fileEntry.setLastModified(docFile.lastModified());
				files.add(fileEntry);
			}
		} catch (final Exception e) {
			Log.d("contentsOfDirectorySync", e.toString());
			return new OperationResult(false, e);
		}
		return new OperationResult(files);
	}

	/**
	 * Creates a text/plain document named name inside the location and reports success without an
	 * entry. Any exception becomes a plain failure.
	 */
	@Override
	public OperationResult createFolder2(final FileEntry folderEntryLocation, final String name) {
		final FileEntry cloneFile = folderEntryLocation.clone();
		try {
			final String createPath = folderEntryLocation.getNormalizedPath() + name + "/";
			cloneFile.setParent(folderEntryLocation);
			cloneFile.setPath(createPath);
			final DocumentFile file = this.getDocumentFile(folderEntryLocation);
			if (file == null) {
				return new OperationResult(false);
			}
			final DocumentFile newFile = file.createFile("text/plain", name);
			if (newFile == null) {
				return new OperationResult(false);
			}
			cloneFile.setDocumentFile(newFile);
		} catch (final Exception e) {
			return new OperationResult(false);
		}
		return new OperationResult();
	}

	/**
	 * Folders are refused. Opens the document and passes the stream, its length and its
	 * modification time to the inherited writeStream, whose result is returned for newFileEntry.
	 */
	@Override
	public OperationResult copyFile(final FileEntry fileEntry, final FileEntry newFileEntry, final ProgressListener2 progressListener) {
		try {
			if (fileEntry.isFolder()) {
				return new OperationResult(false);
			}
			final DocumentFile file = this.getDocumentFile(fileEntry);
			if (file == null) {
				MediaTypes.logDebug("Failed to get document file");
				return new OperationResult(false);
			}
			final InputStream is = this.context.getContentResolver().openInputStream(file.getUri());
			final long fileModified = file.lastModified();
			return super.writeStream(is, file.length(), fileModified, newFileEntry, progressListener);
		} catch (final Exception ex) {
			return new OperationResult(false, ex);
		}
	}

	/**
	 * Creates a subdirectory named name under the location and returns a clone pointing at it;
	 * location "/Docs/" and name "New" give the path "/Docs/New/". On failure the result still
	 * carries that clone, with success false.
	 */
	@Override
	public OperationResult renameFile(final FileEntry folderEntryLocation, final String name) {
		final FileEntry cloneFile = folderEntryLocation.clone();
		try {
			final String createPath = folderEntryLocation.getNormalizedPath() + name + "/";
			cloneFile.setParent(folderEntryLocation);
			cloneFile.setPath(createPath);
			cloneFile.setName(name);
			final DocumentFile file = this.getDocumentFile(folderEntryLocation);
			if (file == null) {
				return new OperationResult(false, cloneFile, null);
			}
			final DocumentFile newFile = file.createDirectory(name);
			if (newFile == null) {
				return new OperationResult(false, cloneFile, null);
			}
			cloneFile.setDocumentFile(newFile);
		} catch (Exception e) {
			return new OperationResult(false, cloneFile, null);
		}
		return new OperationResult(cloneFile);
	}

	/**
	 * Builds an HTTP URL from the device's local address, the server port from FileUtils2 and the
	 * name percent-encoded by Uri.encode, so "a b.mp3" becomes "a%20b.mp3". Only the name is used,
	 * not the folder path. The URL is returned as the result's data.
	 */
	@Override
	public OperationResult deleteFile(final FileEntry fileEntry) {
		try {
			final String ipAddress = FileUtils2.getLocalIpAddress(this.getContext());
			final StringBuffer sb = new StringBuffer().append("http://").append(ipAddress).append(":").append(FileUtils2.getServerPort()).append("/");
			sb.append(Uri.encode(fileEntry.getName()));
			return new OperationResult(true, sb.toString());
		} catch (final Exception ex) {
			Log.d("Streamable URL", ex.toString());
			return new OperationResult(false, ex);
		}
	}

	/**
	 * Describes the granted tree as a folder with path "/". Its DocumentFile is null when no grant
	 * matches, and later lookups of this entry then fall back to the walk, which also gives null.
	 */
	@Override
	public OperationResult getRoot() {
		final FileEntry root = new FileEntry();
		root.setName(this.store.getName());
		root.setFolder(true);
		root.setPath("/");
		root.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
		root.setServerId(this.store.getUuid());
		root.setDocumentFile(this.getRootDocumentFile());
		return new OperationResult(root);
	}

	/**
	 * Renames the resolved document in place to name; success follows renameTo.
	 */
	@Override
	public OperationResult createFile(final FileEntry fileEntryToRename, final String name) {
		try {
			final DocumentFile file = this.getDocumentFile(fileEntryToRename);
			if (file == null) {
				return new OperationResult(false);
			}
			return new OperationResult(file.renameTo(name));
		} catch (final Exception ex) {
			Log.d("move", ex.toString());
			return new OperationResult(false, ex);
		}
	}

	/**
	 * Deletes each listed entry in order and stops at the first failure, so earlier deletions stay
	 * done. An entry that cannot be resolved throws inside the loop and is reported as a failure
	 * carrying the exception.
	 */
	@Override
	public OperationResult getInfoList(final List items) {
		try {
			for (final FileEntry selectorFileItem : (List<FileEntry>) items) {
				final DocumentFile docFile = this.getDocumentFile(selectorFileItem);
				if (!docFile.delete()) {
					return new OperationResult(false);
				}
			}
			return new OperationResult(true);
		} catch (final Exception ex) {
			Log.d("delete", ex.toString());
			return new OperationResult(false, ex);
		}
	}

	/**
	 * Moves each listed document from its parent into pasteTargetFolder with
	 * DocumentsContract.moveDocument, stopping at the first null result; items already moved stay
	 * moved. The item, its parent and the target must all resolve, because each URI lookup
	 * dereferences the DocumentFile directly.
	 */
	@Override
	public OperationResult listChildren(final List items, final FileEntry pasteTargetFolder) {
		try {
			for (final FileEntry selectorFileItem : (List<FileEntry>) items) {
				final Uri srcUri = this.getDocumentFile(selectorFileItem).getUri();
				final Uri srcParentUri = this.getDocumentFile(selectorFileItem.getParent()).getUri();
				final Uri dstParentUri = this.getDocumentFile(pasteTargetFolder).getUri();
				final Uri newUri = DocumentsContract.moveDocument(this.context.getContentResolver(), srcUri, srcParentUri, dstParentUri);
				if (newUri == null) {
					return new OperationResult(false);
				}
			}
			return new OperationResult(true);
		} catch (final Exception ex) {
			Log.d("move", ex.toString());
			return new OperationResult(false, ex);
		}
	}

	/**
	 * Chooses the thumbnail route from the file name, with one helper each for images, audio and
	 * video. Any other type, or a helper returning null, gives a failure result.
	 */
	@Override
	public OperationResult getFileInfo(final FileEntry entry) {
		OperationResult result = null;
		if (MediaTypes.isImage(entry.getName())) {
			result = this.probeStream(entry);
		} else if (MediaTypes.isAudio(entry.getName())) {
			result = this.extractArtwork(entry);
		} else if (MediaTypes.isVideo(entry.getName())) {
			result = this.generateThumbnail(entry);
		}
		return result == null ? new OperationResult(false) : result;
	}

	/**
	 * Copies a file from the local filesystem path of fileEntry into the tree folder newFileEntry
	 * under the same name, replacing any document already there. The returned entry describes the
	 * new document.
	 */
	@Override
	public OperationResult moveFileWithListener(final FileEntry fileEntry, final FileEntry newFileEntry, final ProgressListener2 listener) {
		OutputStream os = null;
		FileInputStream inputStream = null;
		DocumentFile newDocFile = null;
		try {
			final File filePath = new File(fileEntry.getNormalizedPath());
			final DocumentFile destDocFile = this.getDocumentFile(newFileEntry);
			String fileType = MediaTypes.getMimeType(filePath.getName());
			if (fileType == null) {
				fileType = "application/octet-stream";
			}

			final FileEntry newFileEntry2 = new FileEntry();
			newFileEntry2.setName(filePath.getName());
			newFileEntry2.setFolder(false);
			newFileEntry2.setPath(newFileEntry.getNormalizedPath() + filePath.getName());
			newFileEntry2.setParent(newFileEntry);

			// Resolves the target by its path so that an existing document with this name can be
			// deleted before createFile runs.
			final DocumentFile oldDocFile = this.getDocumentFile(newFileEntry2);
			if (oldDocFile != null && oldDocFile.getName() != null) {
				if (filePath.getName().equals(filePath.getName())) {
					// Remove the file we are overwriting
					try {
						oldDocFile.delete();
					} catch (final Exception ex) {
					}
				}
			}

			newDocFile = destDocFile.createFile(fileType, filePath.getName());
			os = this.context.getContentResolver().openOutputStream(newDocFile.getUri());
			inputStream = new FileInputStream(filePath);
			final long fileLength = filePath.length();
			final byte[] buffer = new byte[60 * 1000];

			double percentCompleted = 0;
			long bytesCopiedTotal = 0L;

			while (true) {
				final int bytesCopied = inputStream.read(buffer);
				if (this.isCancelled()) {
					try {
						os.close();
						newDocFile.delete();
					} catch (final Exception ex) {
					}
					try {
						inputStream.close();
					} catch (final Exception ex2) {
					}
					this.setCancelled(false);
					return new OperationResult(false);
				}
				if (bytesCopied <= 0) {
					break;
				}
				bytesCopiedTotal += bytesCopied;
				try {
					os.write(buffer, 0, bytesCopied);
				} catch (Exception ex) {
					try {
						os.close();
						newDocFile.delete();
					} catch (final Exception ex2) {
					}
					try {
						inputStream.close();
					} catch (final Exception ex2) {
					}
					this.setCancelled(false);
					return new OperationResult(false, ex);
				}
				if (listener != null && fileLength > 0) {
					// Long integer division gives whole percents before widening, so 60000 of
					// 1000000 bytes gives 6.0. The listener fires only when this value rises by at
					// least one point, which limits it to about one hundred callbacks; empty files
					// report nothing.
					final double percentComplete_ = (100 * bytesCopiedTotal) / fileLength;
					if (percentComplete_ - percentCompleted >= 1.0) {
						percentCompleted = percentComplete_;
						listener.onProgress(bytesCopiedTotal, fileLength);
					}
				}
			}
			try {
				os.close();
			} catch (final Exception ignore) {
			}
			try {
				inputStream.close();
			} catch (final Exception ignore2) {

			}
			return new OperationResult(true, newFileEntry2);
		} catch (final Exception e) {
			IOUtils.closeQuietly(os);
			if (newDocFile != null) {
				newDocFile.delete();
			}
			IOUtils.closeQuietly(inputStream);
			return new OperationResult(false, e);
		}
	}

	/**
	 * Opens a read stream on the resolved document, which the caller owns and must close. An entry
	 * that cannot be resolved throws IOException instead of returning null.
	 */
	@Override
	public InputStream openInputStream2(final FileEntry entry) throws IOException {
		final DocumentFile file = this.getDocumentFile(entry);
		if (file == null) {
			throw new IOException("Cannot find file!");
		}
		return this.context.getContentResolver().openInputStream(file.getUri());
	}
}
