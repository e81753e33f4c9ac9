/*
 * Holds public static ints that other code reads by name: lettered literal values first, then
 * values copied from R.id. The R-based fields are set once, in declaration order, when the first
 * read of any field initializes the class. There are no methods; the fields are the only shared
 * state, and since none is final, a write from anywhere is seen by every later reader. A few names
 * read the same R.id entry as another field, and each is kept as its own copy.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Declaring the class abstract only blocks direct instantiation; everything is static. None of the
 * fields is a compile-time constant, so code cannot use them as switch case labels and must
 * compare with if-else.
 */
public abstract class ViewIds {
	
	/**
	 * Upper-case letters A to M carry a bare field and suffixes 0 to 4, while N to Z stop at 3;
	 * every lower-case letter carries 0 to 4. Across blocks, the literals form one strictly rising
	 * chain: lower-case bare, upper-case bare, lower-case 0, upper-case 0, and so on up to
	 * upper-case 4. So no two literals are equal.
	 */
	public static int viewA = 2131296446;
	/**
	 * The upper-case 0 column runs from viewA0 2131296566, one above viewLowerZ0 2131296565, to
	 * viewZ0 2131296605.
	 */
	public static int viewA0 = 2131296566;
	/**
	 * viewA1 2131296635 follows viewLowerZ1 2131296634 directly; the upper-case 1 column ends at
	 * viewZ1 2131296680.
	 */
	public static int viewA1 = 2131296635;
	/**
	 * viewA2 2131296782 opens the upper-case 2 column, then jumps to viewB2 2131296793, eleven
	 * higher.
	 */
	public static int viewA2 = 2131296782;
	/**
	 * viewA3 2131296890 is nine above viewLowerZ3 2131296881; no field here holds a value between
	 * them.
	 */
	public static int viewA3 = 2131296890;
	/**
	 * The upper-case 4 column exists only for A to M and holds the largest literals, from viewA4
	 * 2131297055 up to viewM4 2131297173.
	 */
	public static int viewA4 = 2131297055;
	
	public static int viewB = 2131296447;
	public static int viewB0 = 2131296568;
	public static int viewB1 = 2131296636;
	public static int viewB2 = 2131296793;
	public static int viewB3 = 2131296891;
	public static int viewB4 = 2131297069;
	
	public static int viewC = 2131296449;
	public static int viewC0 = 2131296570;
	public static int viewC1 = 2131296637;
	public static int viewC2 = 2131296794;
	public static int viewC3 = 2131296892;
	public static int viewC4 = 2131297070;
	
	public static int viewD = 2131296450;
	public static int viewD0 = 2131296571;
	public static int viewD1 = 2131296638;
	public static int viewD2 = 2131296795;
	public static int viewD3 = 2131296894;
	public static int viewD4 = 2131297071;
	
	public static int viewE = 2131296451;
	public static int viewE0 = 2131296572;
	public static int viewE1 = 2131296639;
	public static int viewE2 = 2131296796;
	public static int viewE3 = 2131296895;
	public static int viewE4 = 2131297072;
	
	public static int viewF = 2131296452;
	public static int viewF0 = 2131296573;
	public static int viewF1 = 2131296640;
	public static int viewF2 = 2131296797;
	public static int viewF3 = 2131296898;
	public static int viewF4 = 2131297073;
	
	public static int viewG = 2131296453;
	public static int viewG0 = 2131296574;
	public static int viewG1 = 2131296641;
	public static int viewG2 = 2131296798;
	public static int viewG3 = 2131296899;
	/**
	 * viewF4 2131297073 to viewG4 2131297146, a step of 73, is the widest step in the upper-case 4
	 * column.
	 */
	public static int viewG4 = 2131297146;
	
	public static int viewH = 2131296455;
	public static int viewH0 = 2131296575;
	public static int viewH1 = 2131296642;
	public static int viewH2 = 2131296799;
	public static int viewH3 = 2131296900;
	public static int viewH4 = 2131297147;
	
	public static int viewI = 2131296456;
	public static int viewI0 = 2131296576;
	public static int viewI1 = 2131296643;
	public static int viewI2 = 2131296800;
	public static int viewI3 = 2131296901;
	public static int viewI4 = 2131297148;
	
	public static int viewJ = 2131296458;
	public static int viewJ0 = 2131296577;
	public static int viewJ1 = 2131296644;
	public static int viewJ2 = 2131296824;
	public static int viewJ3 = 2131296933;
	public static int viewJ4 = 2131297149;
	
	public static int viewK = 2131296459;
	public static int viewK0 = 2131296578;
	public static int viewK1 = 2131296645;
	public static int viewK2 = 2131296825;
	public static int viewK3 = 2131296934;
	public static int viewK4 = 2131297168;
	
	public static int viewL = 2131296460;
	public static int viewL0 = 2131296587;
	public static int viewL1 = 2131296646;
	public static int viewL2 = 2131296827;
	public static int viewL3 = 2131296935;
	public static int viewL4 = 2131297172;
	
	public static int viewM = 2131296461;
	public static int viewM0 = 2131296588;
	public static int viewM1 = 2131296647;
	public static int viewM2 = 2131296828;
	public static int viewM3 = 2131296936;
	public static int viewM4 = 2131297173;
	
	/**
	 * From N onward the upper-case blocks hold five fields, a bare field plus 0 to 3, so code that
	 * walks the letters must not expect an N4.
	 */
	public static int viewN = 2131296462;
	public static int viewN0 = 2131296589;
	public static int viewN1 = 2131296648;
	public static int viewN2 = 2131296829;
	public static int viewN3 = 2131296937;
	
	public static int viewO = 2131296463;
	public static int viewO0 = 2131296590;
	public static int viewO1 = 2131296651;
	public static int viewO2 = 2131296830;
	public static int viewO3 = 2131296938;
	
	public static int viewP = 2131296468;
	public static int viewP0 = 2131296593;
	public static int viewP1 = 2131296652;
	public static int viewP2 = 2131296831;
	public static int viewP3 = 2131296939;
	
	public static int viewQ = 2131296469;
	public static int viewQ0 = 2131296594;
	public static int viewQ1 = 2131296653;
	public static int viewQ2 = 2131296832;
	public static int viewQ3 = 2131296940;
	
	/**
	 * viewQ 2131296469 to viewR 2131296493 is a jump of 24 within the upper-case bare column.
	 */
	public static int viewR = 2131296493;
	public static int viewR0 = 2131296595;
	public static int viewR1 = 2131296672;
	public static int viewR2 = 2131296833;
	public static int viewR3 = 2131296948;
	
	public static int viewS = 2131296494;
	public static int viewS0 = 2131296597;
	public static int viewS1 = 2131296673;
	public static int viewS2 = 2131296834;
	public static int viewS3 = 2131296949;
	
	public static int viewT = 2131296495;
	public static int viewT0 = 2131296598;
	public static int viewT1 = 2131296674;
	public static int viewT2 = 2131296835;
	public static int viewT3 = 2131296952;
	
	public static int viewU = 2131296496;
	public static int viewU0 = 2131296600;
	public static int viewU1 = 2131296675;
	public static int viewU2 = 2131296836;
	public static int viewU3 = 2131296954;
	
	public static int viewV = 2131296497;
	public static int viewV0 = 2131296601;
	public static int viewV1 = 2131296676;
	public static int viewV2 = 2131296837;
	public static int viewV3 = 2131296955;
	
	public static int viewW = 2131296513;
	public static int viewW0 = 2131296602;
	public static int viewW1 = 2131296677;
	public static int viewW2 = 2131296839;
	public static int viewW3 = 2131296956;
	
	public static int viewX = 2131296514;
	public static int viewX0 = 2131296603;
	public static int viewX1 = 2131296678;
	public static int viewX2 = 2131296840;
	public static int viewX3 = 2131296958;
	
	public static int viewY = 2131296536;
	public static int viewY0 = 2131296604;
	public static int viewY1 = 2131296679;
	public static int viewY2 = 2131296841;
	public static int viewY3 = 2131296962;
	
	/**
	 * viewZ 2131296537 ends the upper-case bare column, one below viewLowerA0 2131296538.
	 */
	public static int viewZ = 2131296537;
	public static int viewZ0 = 2131296605;
	public static int viewZ1 = 2131296680;
	public static int viewZ2 = 2131296843;

	/**
	 * viewZ3 2131296965 is the last value of the upper-case 3 column and one below viewLowerA4
	 * 2131296966; the blank line above it has no effect.
	 */
	public static int viewZ3 = 2131296965;
	
	/**
	 * viewLowerA 2131296271 is the smallest literal in the class; the lower-case bare column rises
	 * to viewLowerZ 2131296445, one below viewA.
	 */
	public static int viewLowerA = 2131296271;
	public static int viewLowerA0 = 2131296538;
	public static int viewLowerA1 = 2131296606;
	public static int viewLowerA2 = 2131296681;
	public static int viewLowerA3 = 2131296844;
	/**
	 * The lower-case 4 column starts here and ends at viewLowerZ4 2131297054, just below viewA4.
	 */
	public static int viewLowerA4 = 2131296966;
	
	public static int viewLowerB = 2131296272;
	public static int viewLowerB0 = 2131296539;
	public static int viewLowerB1 = 2131296607;
	public static int viewLowerB2 = 2131296682;
	public static int viewLowerB3 = 2131296846;
	public static int viewLowerB4 = 2131296968;
	
	public static int viewLowerC = 2131296273;
	public static int viewLowerC0 = 2131296540;
	public static int viewLowerC1 = 2131296608;
	public static int viewLowerC2 = 2131296705;
	public static int viewLowerC3 = 2131296847;
	public static int viewLowerC4 = 2131296973;
	
	public static int viewLowerD = 2131296276;
	public static int viewLowerD0 = 2131296541;
	public static int viewLowerD1 = 2131296609;
	public static int viewLowerD2 = 2131296706;
	public static int viewLowerD3 = 2131296848;
	public static int viewLowerD4 = 2131296977;
	
	/**
	 * viewLowerD 2131296276 to viewLowerE 2131296312 is a jump of 36; the lower-case bare column
	 * has several such gaps, for example E to F at 49.
	 */
	public static int viewLowerE = 2131296312;
	public static int viewLowerE0 = 2131296542;
	public static int viewLowerE1 = 2131296610;
	public static int viewLowerE2 = 2131296709;
	public static int viewLowerE3 = 2131296849;
	public static int viewLowerE4 = 2131296979;
	
	public static int viewLowerF = 2131296361;
	public static int viewLowerF0 = 2131296544;
	public static int viewLowerF1 = 2131296611;
	public static int viewLowerF2 = 2131296710;
	public static int viewLowerF3 = 2131296855;
	public static int viewLowerF4 = 2131296980;
	
	public static int viewLowerG = 2131296362;
	public static int viewLowerG0 = 2131296545;
	public static int viewLowerG1 = 2131296612;
	public static int viewLowerG2 = 2131296711;
	public static int viewLowerG3 = 2131296856;
	public static int viewLowerG4 = 2131296981;
	
	public static int viewLowerH = 2131296363;
	public static int viewLowerH0 = 2131296547;
	public static int viewLowerH1 = 2131296613;
	public static int viewLowerH2 = 2131296713;
	public static int viewLowerH3 = 2131296857;
	public static int viewLowerH4 = 2131296988;
	
	public static int viewLowerI = 2131296364;
	public static int viewLowerI0 = 2131296548;
	public static int viewLowerI1 = 2131296614;
	public static int viewLowerI2 = 2131296714;
	public static int viewLowerI3 = 2131296858;
	public static int viewLowerI4 = 2131296989;
	
	public static int viewLowerJ = 2131296365;
	public static int viewLowerJ0 = 2131296549;
	public static int viewLowerJ1 = 2131296615;
	public static int viewLowerJ2 = 2131296732;
	public static int viewLowerJ3 = 2131296859;
	public static int viewLowerJ4 = 2131296991;
	
	public static int viewLowerK = 2131296366;
	public static int viewLowerK0 = 2131296550;
	public static int viewLowerK1 = 2131296616;
	public static int viewLowerK2 = 2131296733;
	public static int viewLowerK3 = 2131296860;
	public static int viewLowerK4 = 2131296997;
	
	public static int viewLowerL = 2131296367;
	public static int viewLowerL0 = 2131296551;
	public static int viewLowerL1 = 2131296617;
	public static int viewLowerL2 = 2131296734;
	public static int viewLowerL3 = 2131296861;
	public static int viewLowerL4 = 2131296998;
	
	public static int viewLowerM = 2131296403;
	public static int viewLowerM0 = 2131296552;
	public static int viewLowerM1 = 2131296618;
	public static int viewLowerM2 = 2131296737;
	public static int viewLowerM3 = 2131296862;
	public static int viewLowerM4 = 2131296999;
	
	public static int viewLowerN = 2131296432;
	public static int viewLowerN0 = 2131296553;
	public static int viewLowerN1 = 2131296619;
	public static int viewLowerN2 = 2131296738;
	public static int viewLowerN3 = 2131296865;
	public static int viewLowerN4 = 2131297001;
	
	public static int viewLowerO = 2131296433;
	public static int viewLowerO0 = 2131296554;
	public static int viewLowerO1 = 2131296620;
	public static int viewLowerO2 = 2131296739;
	public static int viewLowerO3 = 2131296866;
	public static int viewLowerO4 = 2131297002;
	
	public static int viewLowerP = 2131296435;
	public static int viewLowerP0 = 2131296555;
	public static int viewLowerP1 = 2131296623;
	public static int viewLowerP2 = 2131296740;
	public static int viewLowerP3 = 2131296867;
	public static int viewLowerP4 = 2131297003;
	
	public static int viewLowerQ = 2131296436;
	public static int viewLowerQ0 = 2131296556;
	public static int viewLowerQ1 = 2131296624;
	public static int viewLowerQ2 = 2131296742;
	public static int viewLowerQ3 = 2131296868;
	public static int viewLowerQ4 = 2131297004;
	
	public static int viewLowerR = 2131296437;
	public static int viewLowerR0 = 2131296557;
	public static int viewLowerR1 = 2131296625;
	public static int viewLowerR2 = 2131296743;
	public static int viewLowerR3 = 2131296870;
	public static int viewLowerR4 = 2131297027;
	
	public static int viewLowerS = 2131296438;
	public static int viewLowerS0 = 2131296558;
	public static int viewLowerS1 = 2131296626;
	public static int viewLowerS2 = 2131296745;
	public static int viewLowerS3 = 2131296871;
	public static int viewLowerS4 = 2131297034;
	
	public static int viewLowerT = 2131296439;
	public static int viewLowerT0 = 2131296559;
	public static int viewLowerT1 = 2131296627;
	public static int viewLowerT2 = 2131296746;
	public static int viewLowerT3 = 2131296872;
	public static int viewLowerT4 = 2131297038;
	
	public static int viewLowerU = 2131296440;
	public static int viewLowerU0 = 2131296560;
	public static int viewLowerU1 = 2131296628;
	public static int viewLowerU2 = 2131296747;
	public static int viewLowerU3 = 2131296873;
	public static int viewLowerU4 = 2131297039;
	
	public static int viewLowerV = 2131296441;
	public static int viewLowerV0 = 2131296561;
	public static int viewLowerV1 = 2131296629;
	public static int viewLowerV2 = 2131296750;
	public static int viewLowerV3 = 2131296874;
	public static int viewLowerV4 = 2131297040;
	
	public static int viewLowerW = 2131296442;
	public static int viewLowerW0 = 2131296562;
	public static int viewLowerW1 = 2131296631;
	public static int viewLowerW2 = 2131296752;
	public static int viewLowerW3 = 2131296878;
	public static int viewLowerW4 = 2131297042;
	
	public static int viewLowerX = 2131296443;
	public static int viewLowerX0 = 2131296563;
	public static int viewLowerX1 = 2131296632;
	public static int viewLowerX2 = 2131296755;
	public static int viewLowerX3 = 2131296879;
	public static int viewLowerX4 = 2131297052;
	
	public static int viewLowerY = 2131296444;
	public static int viewLowerY0 = 2131296564;
	public static int viewLowerY1 = 2131296633;
	/**
	 * viewLowerX2 2131296755 to viewLowerY2 2131296780 is a step of 25 in the lower-case 2 column.
	 */
	public static int viewLowerY2 = 2131296780;
	public static int viewLowerY3 = 2131296880;
	public static int viewLowerY4 = 2131297053;
	
	public static int viewLowerZ = 2131296445;
	public static int viewLowerZ0 = 2131296565;
	public static int viewLowerZ1 = 2131296634;
	public static int viewLowerZ2 = 2131296781;
	public static int viewLowerZ3 = 2131296881;
	/**
	 * viewLowerZ4 2131297054 is one below viewA4 2131297055, where the lower-case and upper-case 4
	 * columns meet.
	 */
	public static int viewLowerZ4 = 2131297054;

	/**
	 * From here on, each value is read from R.id. Three of these upper-case names have camel-case
	 * twins below: CLOSE_BUTTON with closeButton, FILE_LIST with fileList and FRAGMENT_CONTAINER
	 * with fragmentContainer; the scope and search names have none. Each twin is its own field, so
	 * reassigning one leaves the other unchanged.
	 */
	public static int CLOSE_BUTTON = R.id.close_button;
	public static int FILE_LIST = R.id.file_list;
	public static int FRAGMENT_CONTAINER = R.id.fragment_container;
	public static int SCOPE_ALL_FOLDERS = R.id.scope_all_folders;
	public static int SCOPE_SUBFOLDERS = R.id.scope_subfolders;
	public static int SEARCH_PROGRESS = R.id.search_progress;
	public static int SEARCH_SCOPE_GROUP = R.id.search_scope_group;
	public static int SEARCH_VIEW = R.id.search_view;
	/**
	 * The camel-case run is mostly in name order from actionButton to waveView; the music, movie,
	 * about, item picker and folder picker fields after it are grouped by prefix instead.
	 */
	public static int actionButton = R.id.action_button;
	/**
	 * activeModeRadio and passiveModeRadio, like logonKeyRadio with logonNormalRadio and
	 * tls12Radio with tls13Radio, are separate ids; nothing here links the members of a pair.
	 */
	public static int activeModeRadio = R.id.active_mode_radio;
	public static int addConnectionButton = R.id.add_connection_button;
	public static int addConnectionCloseButton = R.id.add_connection_close_button;
	public static int agreeButton = R.id.agree_button;
	public static int applyToAllCheckBox = R.id.apply_to_all_check_box;
	public static int backupStatus = R.id.backup_status;
	public static int breadcrumbContainer = R.id.breadcrumb_container;
	public static int breadcrumbScroll = R.id.breadcrumb_scroll;
	public static int breadcrumbText = R.id.breadcrumb_text;
	public static int cancelButton = R.id.cancel_button;
	public static int cancelLoading = R.id.cancel_loading;
	public static int charsetButton = R.id.charset_button;
	/**
	 * closeButton repeats CLOSE_BUTTON; close buttons with their own prefix, such as
	 * aboutCloseButton and settingsCloseButton, read different R.id entries.
	 */
	public static int closeButton = R.id.close_button;
	public static int conflictMessageText = R.id.conflict_message_text;
	public static int controlsPanel = R.id.controls_panel;
	public static int copyButton = R.id.copy_button;
	public static int deleteButton = R.id.delete_button;
	public static int deviceName = R.id.device_name;
	public static int disagreeButton = R.id.disagree_button;
	public static int editButton = R.id.edit_button;
	public static int errorText = R.id.error_text;
	public static int extensionEdit = R.id.extension_edit;
	public static int fileIcon = R.id.file_icon;
	public static int fileList = R.id.file_list;
	public static int fileName = R.id.file_name;
	public static int fileProgress = R.id.file_progress;
	public static int fileStatus = R.id.file_status;
	public static int folderNameEdit = R.id.folder_name_edit;
	public static int footerSummary = R.id.footer_summary;
	public static int footerText = R.id.footer_text;
	public static int fragmentContainer = R.id.fragment_container;
	public static int ftpProtocolButton = R.id.ftp_protocol_button;
	public static int galleryGif = R.id.gallery_gif;
	public static int galleryPager = R.id.gallery_pager;
	public static int galleryPhoto = R.id.gallery_photo;
	/**
	 * The grid and list sets each hold seven fields with the same suffixes: Date, LinkIndicator,
	 * MenuButton, Name, SelectionMark, Size and Thumbnail. They read different R.id entries, not
	 * one entry shared by both sets.
	 */
	public static int gridDate = R.id.grid_date;
	public static int gridLinkIndicator = R.id.grid_link_indicator;
	public static int gridMenuButton = R.id.grid_menu_button;
	public static int gridName = R.id.grid_name;
	public static int gridSelectionMark = R.id.grid_selection_mark;
	public static int gridSize = R.id.grid_size;
	public static int gridThumbnail = R.id.grid_thumbnail;
	public static int homeRecyclerView = R.id.home_recycler_view;
	public static int infoText = R.id.info_text;
	public static int itemContainer = R.id.item_container;
	public static int itemIcon = R.id.item_icon;
	public static int itemMoreButton = R.id.item_more_button;
	public static int itemSubtitle = R.id.item_subtitle;
	public static int itemTitle = R.id.item_title;
	public static int lastBackupTime = R.id.last_backup_time;
	public static int layoutToggle = R.id.layout_toggle;
	public static int listDate = R.id.list_date;
	public static int listLinkIndicator = R.id.list_link_indicator;
	public static int listMenuButton = R.id.list_menu_button;
	public static int listName = R.id.list_name;
	public static int listSelectionMark = R.id.list_selection_mark;
	public static int listSize = R.id.list_size;
	public static int listThumbnail = R.id.list_thumbnail;
	public static int loadingProgress = R.id.loading_progress;
	public static int loadingView = R.id.loading_view;
	public static int localFolderName = R.id.local_folder_name;
	public static int locationButton = R.id.location_button;
	public static int logonKeyRadio = R.id.logon_key_radio;
	public static int logonNormalRadio = R.id.logon_normal_radio;
	/**
	 * These menu fields read R.id, not R.menu; they are id entries and are not interchangeable
	 * with the MenuIds2 fields, which read R.menu.
	 */
	public static int menuAbout = R.id.menu_about;
	public static int menuActionItem = R.id.menu_action_item;
	public static int menuCompress = R.id.menu_compress;
	public static int menuDelete = R.id.menu_delete;
	public static int menuDeleteConnection = R.id.menu_delete_connection;
	public static int menuDuplicateConnection = R.id.menu_duplicate_connection;
	public static int menuEditConnection = R.id.menu_edit_connection;
	public static int menuEncoding = R.id.menu_encoding;
	public static int menuFontSize = R.id.menu_font_size;
	public static int menuHelp = R.id.menu_help;
	public static int menuMore = R.id.menu_more;
	public static int menuMusicPlayer = R.id.menu_music_player;
	public static int menuNearby = R.id.menu_nearby;
	public static int menuNewFolder = R.id.menu_new_folder;
	public static int menuNewTextFile = R.id.menu_new_text_file;
	public static int menuOpen = R.id.menu_open;
	public static int menuOpenWith = R.id.menu_open_with;
	public static int menuSearch = R.id.menu_search;
	public static int menuSelect = R.id.menu_select;
	public static int menuSelectAll = R.id.menu_select_all;
	public static int menuSettings = R.id.menu_settings;
	public static int menuShare = R.id.menu_share;
	public static int menuSlideshow = R.id.menu_slideshow;
	public static int moreButton = R.id.more_button;
	public static int moreSpacer = R.id.more_spacer;
	public static int moveButton = R.id.move_button;
	public static int nameEdit = R.id.name_edit;
	public static int notificationAlbum = R.id.notification_album;
	public static int notificationAlbumArt = R.id.notification_album_art;
	public static int notificationArtist = R.id.notification_artist;
	public static int notificationContent = R.id.notification_content;
	public static int notificationNext = R.id.notification_next;
	public static int notificationPlayPause = R.id.notification_play_pause;
	public static int notificationPrevious = R.id.notification_previous;
	public static int notificationStop = R.id.notification_stop;
	/**
	 * notificationTitle also exists in StringIds, where it reads R.string.notification_title; a
	 * static import of both classes makes the bare name ambiguous, so qualify it with the class
	 * name.
	 */
	public static int notificationTitle = R.id.notification_title;
	public static int optionCheck = R.id.option_check;
	public static int optionsButton = R.id.options_button;
	public static int passiveModeRadio = R.id.passive_mode_radio;
	/**
	 * password, passwordEdit and passwordField are three distinct entries; passwordLabel clashes
	 * by name with StringIds.passwordLabel, which reads R.string.
	 */
	public static int password = R.id.password;
	public static int passwordEdit = R.id.password_edit;
	public static int passwordField = R.id.password_field;
	public static int passwordLabel = R.id.password_label;
	public static int policyWebView = R.id.policy_web_view;
	/**
	 * progressBar and progressFileBar are separate entries, and the progress-prefixed source and
	 * target fields are distinct from sourceIcon, sourceName, targetIcon and targetName further
	 * down.
	 */
	public static int progressBar = R.id.progress_bar;
	public static int progressCountText = R.id.progress_count_text;
	public static int progressFileBar = R.id.progress_file_bar;
	public static int progressFileName = R.id.progress_file_name;
	public static int progressSourceIcon = R.id.progress_source_icon;
	public static int progressSourceName = R.id.progress_source_name;
	public static int progressTargetIcon = R.id.progress_target_icon;
	public static int progressTargetName = R.id.progress_target_name;
	public static int progressTimeText = R.id.progress_time_text;
	public static int protocolGrid = R.id.protocol_grid;
	public static int protocolIcon = R.id.protocol_icon;
	public static int protocolLabel = R.id.protocol_label;
	public static int radarContainer = R.id.radar_container;
	public static int radarView = R.id.radar_view;
	public static int rememberPassword = R.id.remember_password;
	public static int remoteFolderName = R.id.remote_folder_name;
	public static int saveButton = R.id.save_button;
	public static int saveLocation = R.id.save_location;
	public static int sectionTitle = R.id.section_title;
	public static int selectionBarContainer = R.id.selection_bar_container;
	/**
	 * serverHost, serverPort, serverPath, serverUrl and serverName are five separate entries;
	 * serverList, serverListHeader and the serverRow fields are separate from them as well.
	 */
	public static int serverHost = R.id.server_host;
	public static int serverList = R.id.server_list;
	public static int serverListHeader = R.id.server_list_header;
	public static int serverName = R.id.server_name;
	public static int serverPath = R.id.server_path;
	public static int serverPort = R.id.server_port;
	public static int serverRowDetail = R.id.server_row_detail;
	public static int serverRowIcon = R.id.server_row_icon;
	public static int serverRowName = R.id.server_row_name;
	public static int serverTitle = R.id.server_title;
	public static int serverUrl = R.id.server_url;
	public static int settingsCloseButton = R.id.settings_close_button;
	public static int settingsContainer = R.id.settings_container;
	public static int sftpKeyLabel = R.id.sftp_key_label;
	public static int sftpKeyPath = R.id.sftp_key_path;
	public static int sftpKeyRow = R.id.sftp_key_row;
	public static int showAdminShares = R.id.show_admin_shares;
	/**
	 * slideshowCloseButton and slideshowSettingsCloseButton are separate entries, as are
	 * slideshowSettingsContainer and settingsContainer.
	 */
	public static int slideshowCloseButton = R.id.slideshow_close_button;
	public static int slideshowImage = R.id.slideshow_image;
	public static int slideshowPlayButton = R.id.slideshow_play_button;
	public static int slideshowSettingsButton = R.id.slideshow_settings_button;
	public static int slideshowSettingsCloseButton = R.id.slideshow_settings_close_button;
	public static int slideshowSettingsContainer = R.id.slideshow_settings_container;
	/**
	 * The four sortBy fields read R.id; StringIds has sortDate, sortName, sortSize and sortType
	 * reading R.string, so the two sets are not interchangeable.
	 */
	public static int sortByDate = R.id.sort_by_date;
	public static int sortByName = R.id.sort_by_name;
	public static int sortBySize = R.id.sort_by_size;
	public static int sortByType = R.id.sort_by_type;
	public static int sourceIcon = R.id.source_icon;
	public static int sourceName = R.id.source_name;
	public static int statusText = R.id.status_text;
	public static int statusTitle = R.id.status_title;
	public static int swipeRefresh = R.id.swipe_refresh;
	public static int targetIcon = R.id.target_icon;
	public static int targetName = R.id.target_name;
	public static int textEditor = R.id.text_editor;
	/**
	 * title and titleText read different entries, R.id.title and R.id.title_text.
	 */
	public static int title = R.id.title;
	public static int titleText = R.id.title_text;
	public static int tls12Radio = R.id.tls12_radio;
	public static int tls13Radio = R.id.tls13_radio;
	public static int toolbar = R.id.toolbar;
	public static int transferList = R.id.transfer_list;
	/**
	 * userName and userNameEdit use a capital N while usernameField and usernameLabel do not; Java
	 * names are case-sensitive, so each must be spelled exactly as declared.
	 */
	public static int userName = R.id.user_name;
	public static int userNameEdit = R.id.user_name_edit;
	public static int usernameField = R.id.username_field;
	public static int usernameLabel = R.id.username_label;
	public static int waveView = R.id.wave_view;
	/**
	 * The music fields start the unsorted tail and are kept together by prefix rather than in name
	 * order.
	 */
	public static int musicAlbumArt = R.id.music_album_art;
	public static int musicTitle = R.id.music_title;
	public static int musicArtist = R.id.music_artist;
	public static int musicAlbum = R.id.music_album;
	public static int musicPrevious = R.id.music_previous;
	public static int musicPlayPause = R.id.music_play_pause;
	public static int musicNext = R.id.music_next;
	public static int musicStop = R.id.music_stop;
	public static int musicRepeat = R.id.music_repeat;
	public static int musicShuffle = R.id.music_shuffle;
	public static int musicPlaylist = R.id.music_playlist;
	/**
	 * movieVideoView is the only field with the movie prefix.
	 */
	public static int movieVideoView = R.id.movie_video_view;
	public static int aboutCloseButton = R.id.about_close_button;
	public static int aboutVersion = R.id.about_version;
	public static int aboutWebsiteButton = R.id.about_website_button;
	/**
	 * Each of the seven itemPicker fields reads its own R.id entry, separate from the eight
	 * folderPicker fields below.
	 */
	public static int itemPickerTitle = R.id.item_picker_title;
	public static int itemPickerListview = R.id.item_picker_listview;
	public static int itemPickerOkButton = R.id.item_picker_ok_button;
	public static int itemPickerCancelButton = R.id.item_picker_cancel_button;
	public static int itemPickerBackButton = R.id.item_picker_back_button;
	public static int itemPickerItemTextview = R.id.item_picker_item_textview;
	public static int itemPickerItemImageview = R.id.item_picker_item_imageview;
	/**
	 * folderPicker reads R.id.folder_picker itself; the other fields with the folderPicker prefix
	 * read their own entries.
	 */
	public static int folderPicker = R.id.folder_picker;
	public static int folderPickerTitleTextview = R.id.folder_picker_title_textview;
	public static int folderPickerListview = R.id.folder_picker_listview;
	public static int folderPickerBackButton = R.id.folder_picker_back_button;
	public static int folderPickerAddButton = R.id.folder_picker_add_button;
	public static int folderPickerCancelButton = R.id.folder_picker_cancel_button;
	public static int folderPickerSaveButton = R.id.folder_picker_save_button;
	/**
	 * folderPickerLoadingIndicator is the last field; anything added after it also falls outside
	 * the name-ordered run above.
	 */
	public static int folderPickerLoadingIndicator = R.id.folder_picker_loading_indicator;
}
