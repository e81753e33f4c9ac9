package app.model2;

/**
 * The kind of a connection or entry. The constant names are stored in the database
 * (ServerStore, FavoritesDao) and read back with valueOf, so they must not change.
 */
public enum ProtocolType {
    ProtocolTypeLocal,
    ProtocolTypeMediaStore,
    ProtocolTypeSamba,
    ProtocolTypeFTP,
    ProtocolTypeSFTP,
    ProtocolTypeWebdav,
    ProtocolTypeOwnCloud,
    ProtocolTypeDropbox,
    ProtocolTypeOneDrive,
    ProtocolTypeGoogleDrive,
    ProtocolTypeBox,
    ProtocolTypeExternalStorage,
    ProtocolTypeFavorite
}
