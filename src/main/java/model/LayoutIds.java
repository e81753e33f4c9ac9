package model;

import com.alrinex.fileexplorer.R;

/**
 * Layouts of the Home screen's source sections, in the same shape as the app.model2 holders:
 * static non-final ints bound to the generated R.
 */
public abstract class LayoutIds {

	public static int localSourceItem = R.layout.local_source_item;
	public static int savedSourceItem = R.layout.saved_source_item;
	public static int sectionHeader = R.layout.section_header;

}
