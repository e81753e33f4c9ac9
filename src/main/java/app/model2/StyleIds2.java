/*
 * Three consecutive mutable int literals, plus settingsPreferences, read from R.xml, not R.style.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

public abstract class StyleIds2 {
	
	public static int styleA = 2132017153;
	public static int styleB = 2132017154;
	public static int styleC = 2132017155;
	
	public static int settingsPreferences = R.xml.settings_preferences;
}
