/*
 * Persists server connections in two SQLite tables keyed by server_uuid: server_info holds the
 * protocol type and display name, and server_props holds one key/value row per option. Lookups
 * first resolve built-in pseudo-servers, such as favorites and local storage locations, without
 * touching the database, then fall back to server_info plus its props. The SMB password option is
 * DES-encrypted and Base64-encoded on write and decoded on read, while the temporary SMB login
 * name and password options are neither stored nor loaded. Each method opens its own database
 * handle, closes it in finally, and logs and swallows errors instead of throwing.
 */
package app.storage2;

import app.files.StorageLocations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.util.MediaTypes;

import app.model2.StringIds;
import app.model2.ServerConnection;
import app.model2.AppConstants;
import app.model2.ProtocolType;

public abstract class ServerStore {

	/**
	 * The two halves of the DES key used to encrypt stored passwords.
	 */
	private static String keyPrefix = "YACL";
	private static String keySuffix = "P535";

	/**
	 * Reverses encrypt: it Base64-decodes the stored text, then DES-decrypts it with the same key.
	 * Errors during key setup or decryption are logged and give an empty string.
	 */
	public static String decrypt(final String sharingText) {
			final byte[] byteMi = Base64.decode(sharingText, Base64.DEFAULT);
			final SecureRandom random = new SecureRandom();
			try {
				final DESKeySpec keySpec = new DESKeySpec(getKey().getBytes());
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final SecretKey secretKey = keyFactory.generateSecret(keySpec);
				final Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, secretKey, random);
				final byte[] re = cipher.doFinal(byteMi);
				// The bytes become a String with the platform default charset, matching the
				// getBytes call in encrypt.
				return new String(re);
			} catch (Exception e) {
				MediaTypes.logException(e);
			}
			return "";
	} // end decrypt

	/**
	 * Removes the server row and then all of its props; an exception from the first delete skips
	 * the second.
	 */
	public static void removeServer(final ServerConnection connect) {
		final SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			db.delete("server_info", "server_uuid=?", new String[] { connect.getUuid() });
			// now remove this server's properties
			db.delete("server_props", "server_uuid=?", new String[] { connect.getUuid() });
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			// Close failures are ignored, so they cannot replace the outcome of the work above.
			try { db.close(); } catch (Exception igone) { ; }
		}
	}

	/**
	 * Encodes the text with the platform default charset, DES-encrypts it with the key from getKey
	 * and returns Base64.DEFAULT text, which decrypt reads back. Failures in key setup or
	 * encryption are logged and give an empty string.
	 */
	public static String encrypt(final String sharingText) {
			final byte[] content = sharingText.getBytes();
			try {
				final SecureRandom random = new SecureRandom();
				// Create the DESKeySpec object from the built-in key
				final DESKeySpec DRcKeySpec = new DESKeySpec(getKey().getBytes());
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final SecretKey secretKey = keyFactory.generateSecret(DRcKeySpec);
				// Creates the Cipher object (actual encryption and decryption)
				final Cipher cipher = Cipher.getInstance("DES");
				//Initialize the Cipher object and specify encryption mode and the key
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
				// Cipher data, then do base64 coding
				final byte[] re = cipher.doFinal(content);
				return android.util.Base64.encodeToString(re, Base64.DEFAULT);
			} catch (Exception e) {
				MediaTypes.logException(e);
			}
			return "";
	} // end encrypt

	/**
	 * Reads every server_info row into a ServerConnection, then fills each one's options through
	 * loadProps on the same open database. On an exception the list read so far is still returned.
	 * For example, if the third row has an unknown protocol type, the first two servers come back
	 * and loadProps is skipped.
	 */
	public static List loadServers() {
		final List servers = new ArrayList();
		final SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		try {
			final Cursor csr = db.query("server_info", null, null, null, null, null, null);
			if (csr == null) {
				return servers;
			}
			while (csr.moveToNext()) {
				final ServerConnection connect = new ServerConnection();
				connect.setUuid(csr.getString(csr.getColumnIndex("server_uuid")));
				// The stored text must be an exact ProtocolType constant name, or valueOf throws.
				connect.setProtocolType(ProtocolType.valueOf(csr.getString(csr.getColumnIndex("protocol_type"))));
				connect.setName(csr.getString(csr.getColumnIndex("display_name")));
				servers.add(connect);
			}
			csr.close();

			// second step, load server props
			loadProps(db, servers);
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try { db.close(); } catch (Exception igone) { ; }
		}
		return servers;
	} // end loadServers

	/**
	 * Resolves a server by its uuid using the application context.
	 * @param uuid
	 * @return the server, or null if none is found
	 */
	public static ServerConnection getServer(final String uuid) {
		return ServerStore.resolveServer(uuid, AppConstants.appContext);
	} // end getServer

	/**
	 * Checks the FAVORITE key first, then keys known to StorageLocations, and finally the
	 * server_info table. uuid must not be null. Returns null when no row matches or the lookup
	 * fails.
	 */
	public static ServerConnection resolveServer(final String uuid, final Context context) {
		if (uuid.equals("FAVORITE")) {
			final ServerConnection bookmark = new ServerConnection();
			bookmark.setUuid("FAVORITE");
			bookmark.setProtocolType(ProtocolType.ProtocolTypeFavorite);
			bookmark.setName(context.getString(StringIds.favorites));
			return bookmark;
		}

		if (StorageLocations.isKnownStorageKey(uuid)) {
			if (uuid.equals("Local~InternalStorage")) {
				final ServerConnection tmp = new ServerConnection();
				tmp.setUuid("Local~InternalStorage");
				tmp.setProtocolType(ProtocolType.ProtocolTypeLocal);
				tmp.setName(context.getString(StringIds.internalStorage));
				return tmp;
			} else if (uuid.equals("Local~Root")) {
				final ServerConnection tmp = new ServerConnection();
				tmp.setUuid("Local~Root");
				tmp.setProtocolType(ProtocolType.ProtocolTypeLocal);
				tmp.setName(context.getString(StringIds.rootDirectory));
				return tmp;
			} else if (uuid.equals("Local~CameraRoll")) {
				final ServerConnection tmp = new ServerConnection();
				tmp.setUuid("Local~CameraRoll");
				tmp.setProtocolType(ProtocolType.ProtocolTypeLocal);
				tmp.setName(context.getString(StringIds.cameraRoll));
				return tmp;
			} else if (uuid.equals("Local~Download")) {
				final ServerConnection tmp = new ServerConnection();
				tmp.setUuid("Local~Download");
				tmp.setProtocolType(ProtocolType.ProtocolTypeLocal);
				tmp.setName(context.getString(StringIds.download));
				return tmp;
			} else if (uuid.equals("SDCard")) {
				// from Android 11 (API 30) on the SD card is treated as local storage
				final ServerConnection sdCard = new ServerConnection();
				sdCard.setUuid("SDCard");
				sdCard.setName(context.getString(StringIds.sdCard));
				if(Build.VERSION.SDK_INT >= 30) {
					sdCard.setProtocolType(ProtocolType.ProtocolTypeLocal);
				} else {
					sdCard.setProtocolType(ProtocolType.ProtocolTypeExternalStorage);
				}
				return sdCard;
			} else {
				// uuid key representing another local location
				final ServerConnection tmp = new ServerConnection();
				tmp.setUuid(uuid);
				tmp.setProtocolType(ProtocolType.ProtocolTypeLocal);

				// the part after "~" is used as display name
				final String[] terms = uuid.split("~");
				if (terms.length > 1) {
					tmp.setName(terms[1]);
				} else {
					tmp.setName(uuid);
				}
				return tmp;
			}
		}

		final SQLiteDatabase db = FileExplorerDatabase.getInstance().getReadableDatabase();
		ServerConnection server = null;
		try {
			final Cursor cr = db.query("server_info", null, "server_uuid=?", new String[] { uuid }, null, null, null);
			if (cr == null) {
				return null;
			}
			// Only the first matching row is used; with no match, server stays null.
			if(cr.moveToFirst()) {
				server = new ServerConnection();
				server.setUuid(cr.getString(cr.getColumnIndex("server_uuid")));
				server.setProtocolType(ProtocolType.valueOf(cr.getString(cr.getColumnIndex("protocol_type"))));
				server.setName(cr.getString(cr.getColumnIndex("display_name")));
			}
			cr.close();

			// second step, load server props
			loadProps(db, Arrays.asList(new ServerConnection[] { server }));
		} catch (Exception e) {
			MediaTypes.logException(e);
			// Any failure returns null, even if a server object was already built.
			return null;
		} finally {
			try { db.close(); } catch (Exception igone) { ; }
		}
		return server;
	} // end resolveServer

	/**
	 * For each non-null server, replaces its options with a new map and fills it from that
	 * server's server_props rows. Errors while reading rows are caught per server, so one failing
	 * server still leaves the others loaded, and its cursor is closed in finally.
	 */
	private static void loadProps(final SQLiteDatabase db, final List servers) {
		if (servers != null) {
			for (final Iterator iterator = servers.iterator(); iterator.hasNext(); ) {
				final ServerConnection server = (ServerConnection) iterator.next();
				if (server == null) {
					continue;
				} // end if
				// Any options already on the object are discarded, so afterwards they hold only
				// the stored rows.
				server.setOptions(new HashMap<String, String>());
				final Cursor csr = db.query("server_props", null, "server_uuid=?", new String[] { server.getUuid() }, null, null, null);
				if (csr != null) {
					try {
						while (csr.moveToNext()) {
							final String key = csr.getString(csr.getColumnIndex("key"));
							String value = csr.getString(csr.getColumnIndex("value"));
							if (key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY")) {
								continue;
							}
							if (key.equals("SMB_PASSWORD_KEY")) {
								// passwords are stored encrypted
								value = decrypt(value);
							}
							// Rows whose value column is SQL NULL are skipped.
							if (value != null) {
								server.getOptions().put(key, value);
							}
						} // end while
					} catch (Exception e) {
						MediaTypes.logException(e);
					} finally {
						csr.close();
					}
				}
			}
		}
	} // end loadProps

	/**
	 * Joins the two halves; DESKeySpec uses the first eight bytes of the result as the key.
	 */
	private static String getKey() {
		return keyPrefix.concat(keySuffix);
	}

	/**
	 * Inserts the server, or updates it if it already exists.
	 * @param connect
	 */
	public static void saveServer(final ServerConnection connect) {
		// getServer also returns non-null for FAVORITE and known local storage keys, so those
		// uuids take the update path as well.
		final ServerConnection exists = getServer(connect.getUuid());
		if (exists != null) {
			// update properties instead
			updateServer(connect);
			return;
		}
		final SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("server_uuid", connect.getUuid());
			// Stored as toString text and parsed back with ProtocolType.valueOf when loading.
			cv.put("protocol_type", connect.getProtocolType().toString());
			cv.put("display_name", connect.getName());
			db.insert("server_info", null, cv);

			// second step store the props
			if (connect.getOptions() != null) {
				for (final Iterator iterator = connect.getOptions().keySet().iterator(); iterator.hasNext(); ) {
					final String key = (String) iterator.next();
					if (key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY")) {
						// do not retain the temporary login name/password
						continue;
					}
					String value = (String) connect.getOptions().get(key);
					// Null option values produce no row.
					if (value != null) {
						if (key.equals("SMB_PASSWORD_KEY")) {
							// passwords are stored encrypted
							value = encrypt(value);
						}
						final ContentValues cvProp = new ContentValues();
						cvProp.put("server_uuid", connect.getUuid());
						cvProp.put("key", key);
						cvProp.put("value", value);
						db.insert("server_props", null, cvProp);
					}
				}
			}
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try { db.close(); } catch (Exception igone) { ; }
		}
	} // end saveServer

	/**
	 * Rewrites the server_info row and replaces its props wholesale: every existing prop row is
	 * deleted, then the current options are inserted again. For example, options {A=1,
	 * SMB_PASSWORD_KEY=p, SMB_TEMP_LOGIN_NAME_KEY=u} leave two rows, A=1 and the encrypted
	 * password. If no row has this uuid, the update changes nothing, but the props are still
	 * written.
	 */
	public static void updateServer(final ServerConnection connect) {
		final SQLiteDatabase db = FileExplorerDatabase.getInstance().getWritableDatabase();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("protocol_type", connect.getProtocolType().toString());
			cv.put("display_name", connect.getName());
			// first step, save the main server row
			db.update("server_info", cv, "server_uuid=?", new String[] { connect.getUuid() });
			// now remove this server's properties
			db.delete("server_props", "server_uuid=?", new String[] { connect.getUuid() });

			// second step store the props
			if (connect.getOptions() != null) {
				for (final Iterator iterator = connect.getOptions().keySet().iterator(); iterator.hasNext(); ) {
					final String key = (String) iterator.next();
					String value = (String) connect.getOptions().get(key);
					// Null keys or values are skipped before any equals call on the key.
					if (key == null || value == null) {
						continue;
					}
					if (key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY")) {
						// do not retain the temporary login name/password
						continue;
					}
					if (key.equals("SMB_PASSWORD_KEY")) {
						// passwords are stored encrypted
						value = encrypt(value);
					}
					final ContentValues cvProp = new ContentValues();
					cvProp.put("server_uuid", connect.getUuid());
					cvProp.put("key", key);
					cvProp.put("value", value);
					db.insert("server_props", null, cvProp);
				}
			}
		} catch (Exception e) {
			MediaTypes.logException(e);
		} finally {
			try { db.close(); } catch (Exception igone) { ; }
		}
	} // end updateServer

}
