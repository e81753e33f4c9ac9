/*
 * Holds mutable public static ints that other code reads by name: literal values under lettered
 * names, then values copied from R.layout. The literals are fixed in source, while the R-based
 * fields take R's values once, when the class is first initialized. There are no methods, so these
 * fields are the only shared state. Since none is final, a write from anywhere changes what every
 * later reader sees.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Declaring the class abstract only blocks direct instantiation; every member is static, so
 * callers use the class name and never need an instance.
 */
public abstract class LayoutIds2 {
	
	/**
	 * Read as one ascending chain, the literals run from layoutLowerA to layoutLowerZ, then
	 * layoutA to layoutZ, then layoutLowerA0 to layoutLowerS0, and no value repeats; for example,
	 * layoutLowerZ 2131492947 sits just below layoutA 2131492948.
	 */
	public static int layoutA = 2131492948;
	public static int layoutB = 2131492949;
	
	public static int layoutC = 2131492952;
	public static int layoutD = 2131492953;
	public static int layoutE = 2131492954;
	public static int layoutF = 2131492955;
	public static int layoutG = 2131492956;
	public static int layoutH = 2131492957;
	public static int layoutI = 2131492958;
	public static int layoutJ = 2131492959;
	public static int layoutK = 2131492960;
	public static int layoutL = 2131492961;
	public static int layoutM = 2131492966;
	public static int layoutN = 2131492967;
	public static int layoutO = 2131492968;
	public static int layoutP = 2131492969;
	public static int layoutQ = 2131492970;
	public static int layoutR = 2131492971;
	/**
	 * The layoutA to layoutZ run has gaps: layoutR 2131492971 jumps to layoutS 2131492989, and
	 * layoutW 2131492993 jumps to layoutX 2131493023, so a new literal has to be checked against
	 * the whole chain, not just its neighbours.
	 */
	public static int layoutS = 2131492989;
	public static int layoutT = 2131492990;
	public static int layoutU = 2131492991;
	public static int layoutV = 2131492992;
	public static int layoutW = 2131492993;
	public static int layoutX = 2131493023;
	public static int layoutY = 2131493024;
	public static int layoutZ = 2131493025;
	
	/**
	 * Each lower-case letter pairs a bare field with a 0 variant declared beside it, though their
	 * values sit far apart: layoutLowerA is 2131492892, layoutLowerA0 is 2131493026.
	 */
	public static int layoutLowerA = 2131492892;
	/**
	 * The 0 column starts right after layoutZ 2131493025.
	 */
	public static int layoutLowerA0 = 2131493026;
	
	public static int layoutLowerB = 2131492894;
	public static int layoutLowerB0 = 2131493027;
	
	public static int layoutLowerC = 2131492896;
	public static int layoutLowerC0 = 2131493028;
	
	public static int layoutLowerD = 2131492907;
	public static int layoutLowerD0 = 2131493029;
	
	public static int layoutLowerE = 2131492908;
	public static int layoutLowerE0 = 2131493030;
	
	public static int layoutLowerF = 2131492909;
	public static int layoutLowerF0 = 2131493031;
	
	public static int layoutLowerG = 2131492910;
	public static int layoutLowerG0 = 2131493036;
	
	public static int layoutLowerH = 2131492911;
	public static int layoutLowerH0 = 2131493037;
	
	public static int layoutLowerI = 2131492912;
	public static int layoutLowerI0 = 2131493049;
	
	public static int layoutLowerJ = 2131492913;
	public static int layoutLowerJ0 = 2131493050;
	
	public static int layoutLowerK = 2131492914;
	public static int layoutLowerK0 = 2131493051;
	
	public static int layoutLowerL = 2131492915;
	public static int layoutLowerL0 = 2131493052;
	
	public static int layoutLowerM = 2131492933;
	public static int layoutLowerM0 = 2131493069;
	
	public static int layoutLowerN = 2131492934;
	public static int layoutLowerN0 = 2131493070;
	
	public static int layoutLowerO = 2131492935;
	public static int layoutLowerO0 = 2131493074;
	
	public static int layoutLowerP = 2131492937;
	public static int layoutLowerP0 = 2131493075;
	
	public static int layoutLowerQ = 2131492938;
	public static int layoutLowerQ0 = 2131493076;
	
	public static int layoutLowerR = 2131492939;
	public static int layoutLowerR0 = 2131493077;
	
	public static int layoutLowerS = 2131492940;
	public static int layoutLowerS0 = 2131493090;
	
	/**
	 * From T to Z only the bare lower-case field exists; the 0 column ends at layoutLowerS0.
	 */
	public static int layoutLowerT = 2131492941;
	public static int layoutLowerU = 2131492942;
	public static int layoutLowerV = 2131492943;
	public static int layoutLowerW = 2131492944;
	public static int layoutLowerX = 2131492945;
	public static int layoutLowerY = 2131492946;
	public static int layoutLowerZ = 2131492947;
	/**
	 * From here on, each value comes from R.layout and follows whatever R defines. These entries
	 * are not sorted by name, so search this class before adding one, to avoid a second field for
	 * the same layout.
	 */
	public static int galleryFragment = R.layout.gallery_fragment;
	public static int galleryPageItem = R.layout.gallery_page_item;
	public static int slideshowFragment = R.layout.slideshow_fragment;
	public static int slideshowSettingsDialog = R.layout.slideshow_settings_dialog;
	public static int textEditorDialog = R.layout.text_editor_dialog;
	public static int notificationCompact = R.layout.notification_compact;
	public static int notificationExpanded = R.layout.notification_expanded;
	public static int credentialsDialog = R.layout.credentials_dialog;
	public static int musicPlayerActivity = R.layout.music_player_activity;
	public static int moviePlayerActivity = R.layout.movie_player_activity;
	public static int fragmentHome = R.layout.fragment_home;
	public static int homeStorageItem = R.layout.home_storage_item;
	public static int homeToolItem = R.layout.home_tool_item;
	public static int homeSectionHeader = R.layout.home_section_header;
	public static int addConnectionDialog = R.layout.add_connection_dialog;
	public static int protocolGridItem = R.layout.protocol_grid_item;
	public static int sambaServerDialog = R.layout.samba_server_dialog;
	public static int ftpServerDialog = R.layout.ftp_server_dialog;
	public static int sftpServerDialog = R.layout.sftp_server_dialog;
	public static int webdavServerDialog = R.layout.webdav_server_dialog;
	public static int serverDialog = R.layout.server_dialog;
	public static int serverRow = R.layout.server_row;
	public static int infoRow = R.layout.info_row;
	public static int searchingRow = R.layout.searching_row;
	public static int noticeRow = R.layout.notice_row;
	public static int settingsDialog = R.layout.settings_dialog;
	public static int nearbyDeviceDialog = R.layout.nearby_device_dialog;
	public static int nearbyDeviceItem = R.layout.nearby_device_item;
	public static int receiveItem = R.layout.receive_item;
	public static int receiveDialog = R.layout.receive_dialog;
	public static int receiveFooter = R.layout.receive_footer;
	public static int privacyPolicyDialog = R.layout.privacy_policy_dialog;
	public static int aboutDialog = R.layout.about_dialog;
	public static int folderList = R.layout.folder_list;
	public static int sortHeader = R.layout.sort_header;
	public static int breadcrumbHeader = R.layout.breadcrumb_header;
	public static int breadcrumbItem = R.layout.breadcrumb_item;
	public static int listFooter = R.layout.list_footer;
	public static int selectionBar = R.layout.selection_bar;
	public static int fileItemGrid = R.layout.file_item_grid;
	public static int fileItemList = R.layout.file_item_list;
	public static int fileNameDialog = R.layout.file_name_dialog;
	public static int folderNameDialog = R.layout.folder_name_dialog;
	public static int loginDialog = R.layout.login_dialog;
	public static int actionGridItem = R.layout.action_grid_item;
	/**
	 * SEARCH_DIALOG is the only upper-case name in this block and has no camel-case twin here, so
	 * callers must use this exact spelling.
	 */
	public static int SEARCH_DIALOG = R.layout.search_dialog;
	public static int conflictDialog = R.layout.conflict_dialog;
	public static int itemPickerDialog = R.layout.item_picker_dialog;
	public static int itemPickerItem = R.layout.item_picker_item;
	public static int serverListDialog = R.layout.server_list_dialog;
	public static int serverListItem = R.layout.server_list_item;
	public static int transferProgressDialog = R.layout.transfer_progress_dialog;
	public static int transferListDialog = R.layout.transfer_list_dialog;
	public static int transferListItem = R.layout.transfer_list_item;
	public static int transferListFooter = R.layout.transfer_list_footer;
	/**
	 * None of these fields is final, so none is a compile-time constant and none can serve as a
	 * switch case label; compare with if-else instead.
	 */
	public static int backupInfoDialog = R.layout.backup_info_dialog;
}
