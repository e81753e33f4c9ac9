package app.storage;

import app.files.FileTypeResolver;
import app.model2.StringIds;

/**
 * The display name of the root folder of the `Local~Root` connection.
 */
public abstract class RootLabel {
    public static String getLabel() {
        return FileTypeResolver.getLabel(StringIds.rootDirectory);
    }
}
