package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Preference screen (xml resource) identifiers, held like the other id holders as static
 * non-final ints.
 */
public abstract class XmlIds {

	public static int slideshowPreferences = R.xml.slideshow_preferences;
}
