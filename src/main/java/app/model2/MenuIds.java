package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Despite the name, these are boolean resources: the paid flag and the tablet flag.
 */
public abstract class MenuIds {

	public static int menuB = R.bool.menu_b;
	public static int paidVersion = R.bool.paid_version;

}
