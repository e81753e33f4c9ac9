/*
 * Holds the resource id used as the cancel label on MediaTypes alert dialogs.
 */
package app.util;

public abstract class ResourceIds {
    public static int cancelLabelRes = 2131820657;
}
