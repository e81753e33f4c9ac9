/*
 * Holds mutable static ints: the literal colorA and three values read from R.style when the class
 * first initializes.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

public abstract class ColorIds2 {

	public static int colorA = 2131886089;
	

	public static int dialogTheme = R.style.dialog_theme;
	public static int fullScreenDialog = R.style.full_screen_dialog;
	public static int phoneDialogStyle = R.style.phone_dialog_style;

}
