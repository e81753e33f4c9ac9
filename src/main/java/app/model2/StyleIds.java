package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Style identifiers; the two choice lists are string arrays. Bound to the generated R.
 */
public abstract class StyleIds {

	public static int dialogTheme = R.style.dialog_theme;
	public static int fullScreenDialog = R.style.full_screen_dialog;
	public static int openAsChoices = R.array.open_as_choices;
	public static int openWithChoices = R.array.open_with_choices;

}
