package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * String array identifiers, bound to the generated R.
 */
public abstract class ArrayIds {

	public static int discoveredServerActions = R.array.discovered_server_actions;

}
