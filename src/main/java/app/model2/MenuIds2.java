/*
 * Holds mutable static ints: eight consecutive literals and seven values read from R.menu at class
 * initialization.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

public abstract class MenuIds2 {
	
	/**
	 * menuA through menuH run from 2131558400 to 2131558407 in steps of one.
	 */
	public static int menuA = 2131558400;
	public static int menuB = 2131558401;
	public static int menuC = 2131558402;
	public static int menuD = 2131558403;
	public static int menuE = 2131558404;
	public static int menuF = 2131558405;
	public static int menuG = 2131558406;
	public static int menuH = 2131558407;
	/**
	 * These fields are not final, so they cannot be switch case labels.
	 */
	public static int galleryMenu = R.menu.gallery_menu;
	public static int textEditorMenu = R.menu.text_editor_menu;
	public static int homeOptions = R.menu.home_options;
	public static int connectionPopup = R.menu.connection_popup;
	public static int folderOptions = R.menu.folder_options;
	public static int selectionOptions = R.menu.selection_options;
	public static int selectionMore = R.menu.selection_more;
}
