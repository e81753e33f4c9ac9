/*
 * Maps the names that the file actions use to string resource ids from R; the fields are static
 * and not final, each taking its id when the class is first loaded.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * String identifiers used by the file actions, bound to the generated R.
 */
public abstract class Strings {

	/**
	 * Each field name is its resource name in camel case: cancel for R.string.cancel,
	 * downloadFailed for R.string.download_failed, savedToDownloadsFormat for
	 * R.string.saved_to_downloads_format.
	 */
	public static int cancel = R.string.cancel;
	public static int close = R.string.close;
	public static int decompress = R.string.decompress;
	public static int downloadFailed = R.string.download_failed;
	public static int encoding = R.string.encoding;
	public static int error = R.string.error;
	public static int externalPlayerMessage = R.string.external_player_message;
	public static int fileNotFound = R.string.file_not_found;
	public static int installMxPlayer = R.string.install_mx_player;
	public static int installVlc = R.string.install_vlc;
	public static int noAppFound = R.string.no_app_found;
	public static int notice = R.string.notice;
	public static int ok = R.string.ok;
	public static int openAs = R.string.open_as;
	public static int openAsText = R.string.open_as_text;
	public static int openAsTextMessage = R.string.open_as_text_message;
	public static int openWith = R.string.open_with;
	public static int password = R.string.password;
	public static int saveArchiveMessage = R.string.save_archive_message;
	public static int saveToDownloads = R.string.save_to_downloads;
	public static int savedToDownloadsFormat = R.string.saved_to_downloads_format;

}
