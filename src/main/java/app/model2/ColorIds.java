/*
 * Holds colour resource ids as static non-final ints, each read from R when this class is first
 * loaded.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Colour identifiers, bound to the generated R.
 */
public abstract class ColorIds {

	public static int barColor = R.color.bar_color;
	public static int menuIconTint = R.color.menu_icon_tint;
	public static int segmentText = R.color.segment_text;
	public static int slideshowBackground = R.color.slideshow_background;
	public static int systemBarColor = R.color.system_bar_color;

	public static int colorAccent = R.color.color_accent;
}
