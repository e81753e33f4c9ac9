package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Despite the name, this holds a theme attribute: the internal storage icon.
 */
public abstract class LayoutIds {

	public static int internalStorageIcon = R.attr.internal_storage_icon;

}
