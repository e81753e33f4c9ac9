/*
 * Process-wide static holder for the current server, contents, position and a loaded flag.
 */
package app.ui;

import java.util.List;

import app.model2.ServerConnection;

public abstract class SharedState {

    public static boolean loaded = false;
    public static ServerConnection currentServer = null;
    public static List currentContents = null;
    public static int currentPosition = 0;

}
