/*
 * Holds public static ints that other code reads by name: first lettered literal values, then
 * values copied from R.string. The R-based fields are filled once, in declaration order, when the
 * class is first initialized, which happens on the first read of any field here. There are no
 * methods; these fields are the only shared state, and since none is final, an assignment from
 * anywhere changes what every later reader sees. Some names read the same R entry as another
 * field, and changing one field of such a pair leaves its twin unchanged.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Declaring the class abstract only blocks direct instantiation; all members are static, so
 * callers go through the class name. Because the fields are not final, none can be a switch case
 * label.
 */
public abstract class StringIds {
	
	/**
	 * Each upper-case letter holds a bare field and suffixes 0 to 2. Each lower-case letter holds
	 * a bare field and suffixes 0 to 3, except X, Y and Z, which stop at 2. Read across blocks,
	 * the literals form one strictly rising chain: lower-case bare, upper-case bare, lower-case 0,
	 * upper-case 0, and so on up to lower-case 3. So no two literals share a value.
	 */
	public static int stringA = 2131820704;
	/**
	 * The upper-case 0 column starts at stringA0 2131820806, one above stringLowerZ0 2131820805,
	 * and rises to stringZ0 2131820847.
	 */
	public static int stringA0 = 2131820806;
	/**
	 * The upper-case 1 column starts at stringA1 2131820881, two above stringLowerZ1 2131820879,
	 * and ends at stringZ1 2131820943.
	 */
	public static int stringA1 = 2131820881;
	/**
	 * The upper-case 2 column spans stringA2 2131821024 to stringZ2 2131821113 and sits between
	 * the lower-case 2 column and the lower-case 3 column.
	 */
	public static int stringA2 = 2131821024;
	
	public static int stringB = 2131820706;
	public static int stringB0 = 2131820809;
	public static int stringB1 = 2131820882;
	public static int stringB2 = 2131821025;
	
	public static int stringC = 2131820707;
	public static int stringC0 = 2131820810;
	public static int stringC1 = 2131820883;
	public static int stringC2 = 2131821026;
	
	public static int stringD = 2131820712;
	public static int stringD0 = 2131820811;
	public static int stringD1 = 2131820885;
	public static int stringD2 = 2131821027;
	
	public static int stringE = 2131820713;
	public static int stringE0 = 2131820812;
	public static int stringE1 = 2131820886;
	public static int stringE2 = 2131821028;
	
	public static int stringF = 2131820716;
	public static int stringF0 = 2131820814;
	public static int stringF1 = 2131820887;
	public static int stringF2 = 2131821029;
	
	public static int stringG = 2131820717;
	public static int stringG0 = 2131820815;
	public static int stringG1 = 2131820889;
	public static int stringG2 = 2131821030;
	
	public static int stringH = 2131820725;
	public static int stringH0 = 2131820816;
	public static int stringH1 = 2131820890;
	public static int stringH2 = 2131821031;
	
	public static int stringI = 2131820730;
	public static int stringI0 = 2131820818;
	public static int stringI1 = 2131820891;
	public static int stringI2 = 2131821032;
	
	public static int stringJ = 2131820731;
	public static int stringJ0 = 2131820822;
	public static int stringJ1 = 2131820898;
	public static int stringJ2 = 2131821033;
	
	public static int stringK = 2131820734;
	public static int stringK0 = 2131820824;
	public static int stringK1 = 2131820899;
	public static int stringK2 = 2131821036;
	
	public static int stringL = 2131820739;
	public static int stringL0 = 2131820825;
	public static int stringL1 = 2131820903;
	public static int stringL2 = 2131821046;
	
	public static int stringM = 2131820740;
	public static int stringM0 = 2131820827;
	public static int stringM1 = 2131820904;
	public static int stringM2 = 2131821047;
	
	public static int stringN = 2131820741;
	public static int stringN0 = 2131820831;
	/**
	 * Steps inside a column vary: stringM1 2131820904 is followed by stringN1 2131820926, a jump
	 * of 22, so a field's place in a column says nothing about how far its value is from its
	 * neighbours.
	 */
	public static int stringN1 = 2131820926;
	public static int stringN2 = 2131821051;
	
	public static int stringO = 2131820742;
	public static int stringO0 = 2131820832;
	public static int stringO1 = 2131820927;
	public static int stringO2 = 2131821056;
	
	public static int stringP = 2131820744;
	public static int stringP0 = 2131820833;
	public static int stringP1 = 2131820928;
	public static int stringP2 = 2131821071;
	
	public static int stringQ = 2131820749;
	public static int stringQ0 = 2131820834;
	public static int stringQ1 = 2131820929;
	public static int stringQ2 = 2131821072;
	
	public static int stringR = 2131820750;
	public static int stringR0 = 2131820835;
	public static int stringR1 = 2131820930;
	public static int stringR2 = 2131821084;
	
	public static int stringS = 2131820751;
	public static int stringS0 = 2131820836;
	public static int stringS1 = 2131820931;
	public static int stringS2 = 2131821088;
	
	public static int stringT = 2131820752;
	public static int stringT0 = 2131820837;
	public static int stringT1 = 2131820932;
	public static int stringT2 = 2131821089;
	
	public static int stringU = 2131820753;
	public static int stringU0 = 2131820838;
	public static int stringU1 = 2131820934;
	public static int stringU2 = 2131821091;
	
	public static int stringV = 2131820760;
	public static int stringV0 = 2131820839;
	public static int stringV1 = 2131820936;
	public static int stringV2 = 2131821104;
	
	public static int stringW = 2131820762;
	public static int stringW0 = 2131820840;
	public static int stringW1 = 2131820937;
	public static int stringW2 = 2131821108;
	
	public static int stringX = 2131820763;
	public static int stringX0 = 2131820844;
	public static int stringX1 = 2131820938;
	public static int stringX2 = 2131821109;
	
	public static int stringY = 2131820764;
	public static int stringY0 = 2131820846;
	public static int stringY1 = 2131820942;
	public static int stringY2 = 2131821110;
	
	/**
	 * stringZ 2131820768 closes the upper-case bare column and sits one below stringLowerA0
	 * 2131820769, which opens the lower-case 0 column.
	 */
	public static int stringZ = 2131820768;
	public static int stringZ0 = 2131820847;
	public static int stringZ1 = 2131820943;
	/**
	 * stringZ2 2131821113 is one below stringLowerA3 2131821114, the first value of the top
	 * column.
	 */
	public static int stringZ2 = 2131821113;
	
	/**
	 * The lower-case blocks carry one more suffix than the upper-case ones. stringLowerA
	 * 2131820572 is the smallest literal in the class, and the bare lower-case column ends at
	 * stringLowerZ 2131820702, two below stringA.
	 */
	public static int stringLowerA = 2131820572;
	public static int stringLowerA0 = 2131820769;
	public static int stringLowerA1 = 2131820848;
	public static int stringLowerA2 = 2131820944;
	/**
	 * The 3 column exists only in the lower-case blocks, from stringLowerA3 2131821114 up to
	 * stringLowerW3 2131821140, and holds the largest literals in the class.
	 */
	public static int stringLowerA3 = 2131821114;
	
	public static int stringLowerB = 2131820573;
	public static int stringLowerB0 = 2131820770;
	public static int stringLowerB1 = 2131820849;
	public static int stringLowerB2 = 2131820946;
	public static int stringLowerB3 = 2131821115;
	
	public static int stringLowerC = 2131820574;
	public static int stringLowerC0 = 2131820772;
	public static int stringLowerC1 = 2131820850;
	public static int stringLowerC2 = 2131820948;
	public static int stringLowerC3 = 2131821116;
	
	public static int stringLowerD = 2131820575;
	public static int stringLowerD0 = 2131820773;
	public static int stringLowerD1 = 2131820851;
	public static int stringLowerD2 = 2131820949;
	public static int stringLowerD3 = 2131821117;
	
	public static int stringLowerE = 2131820576;
	public static int stringLowerE0 = 2131820774;
	public static int stringLowerE1 = 2131820852;
	public static int stringLowerE2 = 2131820950;
	public static int stringLowerE3 = 2131821118;
	
	public static int stringLowerF = 2131820579;
	public static int stringLowerF0 = 2131820778;
	public static int stringLowerF1 = 2131820853;
	public static int stringLowerF2 = 2131820951;
	public static int stringLowerF3 = 2131821120;
	
	public static int stringLowerG = 2131820580;
	public static int stringLowerG0 = 2131820779;
	public static int stringLowerG1 = 2131820854;
	public static int stringLowerG2 = 2131820952;
	public static int stringLowerG3 = 2131821121;
	
	public static int stringLowerH = 2131820583;
	public static int stringLowerH0 = 2131820780;
	public static int stringLowerH1 = 2131820855;
	public static int stringLowerH2 = 2131820953;
	public static int stringLowerH3 = 2131821122;
	
	public static int stringLowerI = 2131820584;
	public static int stringLowerI0 = 2131820782;
	public static int stringLowerI1 = 2131820857;
	public static int stringLowerI2 = 2131820954;
	public static int stringLowerI3 = 2131821123;
	
	public static int stringLowerJ = 2131820585;
	public static int stringLowerJ0 = 2131820783;
	public static int stringLowerJ1 = 2131820858;
	/**
	 * stringLowerI2 2131820954 to stringLowerJ2 2131820992, a step of 38, is the widest step in
	 * the lower-case 2 column.
	 */
	public static int stringLowerJ2 = 2131820992;
	public static int stringLowerJ3 = 2131821124;
	
	public static int stringLowerK = 2131820587;
	public static int stringLowerK0 = 2131820786;
	public static int stringLowerK1 = 2131820859;
	public static int stringLowerK2 = 2131820993;
	public static int stringLowerK3 = 2131821125;
	
	public static int stringLowerL = 2131820589;
	public static int stringLowerL0 = 2131820788;
	public static int stringLowerL1 = 2131820861;
	public static int stringLowerL2 = 2131820995;
	public static int stringLowerL3 = 2131821126;
	
	public static int stringLowerM = 2131820591;
	public static int stringLowerM0 = 2131820789;
	public static int stringLowerM1 = 2131820862;
	public static int stringLowerM2 = 2131820996;
	public static int stringLowerM3 = 2131821127;
	
	public static int stringLowerN = 2131820598;
	public static int stringLowerN0 = 2131820790;
	public static int stringLowerN1 = 2131820863;
	public static int stringLowerN2 = 2131821000;
	public static int stringLowerN3 = 2131821128;
	
	public static int stringLowerO = 2131820599;
	public static int stringLowerO0 = 2131820791;
	public static int stringLowerO1 = 2131820864;
	public static int stringLowerO2 = 2131821001;
	public static int stringLowerO3 = 2131821129;
	
	public static int stringLowerP = 2131820600;
	public static int stringLowerP0 = 2131820792;
	public static int stringLowerP1 = 2131820865;
	public static int stringLowerP2 = 2131821002;
	public static int stringLowerP3 = 2131821132;
	
	public static int stringLowerQ = 2131820601;
	public static int stringLowerQ0 = 2131820793;
	public static int stringLowerQ1 = 2131820867;
	public static int stringLowerQ2 = 2131821003;
	public static int stringLowerQ3 = 2131821133;
	
	/**
	 * The bare lower-case column jumps from stringLowerQ 2131820601 to stringLowerR 2131820665; no
	 * field here holds a value between them.
	 */
	public static int stringLowerR = 2131820665;
	public static int stringLowerR0 = 2131820794;
	public static int stringLowerR1 = 2131820869;
	public static int stringLowerR2 = 2131821004;
	public static int stringLowerR3 = 2131821135;
	
	public static int stringLowerS = 2131820666;
	public static int stringLowerS0 = 2131820795;
	public static int stringLowerS1 = 2131820871;
	public static int stringLowerS2 = 2131821005;
	public static int stringLowerS3 = 2131821136;
	
	public static int stringLowerT = 2131820691;
	public static int stringLowerT0 = 2131820796;
	public static int stringLowerT1 = 2131820872;
	public static int stringLowerT2 = 2131821006;
	public static int stringLowerT3 = 2131821137;
			
	public static int stringLowerU = 2131820697;
	public static int stringLowerU0 = 2131820797;
	public static int stringLowerU1 = 2131820873;
	public static int stringLowerU2 = 2131821007;
	public static int stringLowerU3 = 2131821138;
	
	public static int stringLowerV = 2131820698;
	public static int stringLowerV0 = 2131820798;
	public static int stringLowerV1 = 2131820874;
	public static int stringLowerV2 = 2131821008;
	public static int stringLowerV3 = 2131821139;
	
	public static int stringLowerW = 2131820699;
	public static int stringLowerW0 = 2131820799;
	public static int stringLowerW1 = 2131820875;
	public static int stringLowerW2 = 2131821012;
	/**
	 * stringLowerW3 is the last and largest literal; the X, Y and Z blocks have no 3 entry, so
	 * code that expects a 3 suffix for every letter finds none past W.
	 */
	public static int stringLowerW3 = 2131821140;
	
	/**
	 * Blocks X, Y and Z hold four fields each: a bare field plus suffixes 0 to 2.
	 */
	public static int stringLowerX = 2131820700;
	public static int stringLowerX0 = 2131820800;
	public static int stringLowerX1 = 2131820876;
	public static int stringLowerX2 = 2131821013;
	
	public static int stringLowerY = 2131820701;
	public static int stringLowerY0 = 2131820802;
	public static int stringLowerY1 = 2131820877;
	public static int stringLowerY2 = 2131821014;
	
	public static int stringLowerZ = 2131820702;
	public static int stringLowerZ0 = 2131820805;
	public static int stringLowerZ1 = 2131820879;
	/**
	 * stringLowerZ2 2131821016 closes the lower-case 2 column, just below stringA2 2131821024.
	 */
	public static int stringLowerZ2 = 2131821016;

	/**
	 * From here on, every value is read from R.string instead of being written as a literal. The
	 * upper-case names in this first run are sorted by name. Eleven of them read the same R entry
	 * as a camel-case field further down; for instance, ADD_FAVORITE and addFavorite both read
	 * R.string.add_favorite. Each field is a separate copy, so reassigning one leaves the other
	 * untouched.
	 */
	public static int ADD_FAVORITE = R.string.add_favorite;
	public static int COPY_TO = R.string.copy_to;
	public static int DOWNLOAD = R.string.download;
	public static int ERROR = R.string.error;
	public static int FILE_NOT_FOUND = R.string.file_not_found;
	public static int INFO = R.string.info;
	/**
	 * NO_FILE_SELECTED has no camel-case twin; noItemsSelected reads a different entry,
	 * R.string.no_items_selected, so the two are not interchangeable.
	 */
	public static int NO_FILE_SELECTED = R.string.no_file_selected;
	/**
	 * OPEN_FOLDER is reachable only through this upper-case name.
	 */
	public static int OPEN_FOLDER = R.string.open_folder;
	public static int OPEN_WITH = R.string.open_with;
	public static int REMOVE_FAVORITE = R.string.remove_favorite;
	/**
	 * SHARE reads R.string.share and has no camel-case twin; shareFile and shareVia read other
	 * entries.
	 */
	public static int SHARE = R.string.share;
	public static int SHARE_FAILED = R.string.share_failed;
	public static int SHARE_VIA = R.string.share_via;
	public static int TRANSFER_FAILED = R.string.transfer_failed;
	/**
	 * The camel-case run is mostly in name order from accessDeniedError to videos; the entries
	 * after videos are grouped by prefix instead. Searching this class by R name before adding a
	 * field avoids another duplicate like the pairs above.
	 */
	public static int accessDeniedError = R.string.access_denied_error;
	/**
	 * actionCancel and cancel read separate entries, R.string.action_cancel and R.string.cancel,
	 * so swapping one for the other changes which text is loaded.
	 */
	public static int actionCancel = R.string.action_cancel;
	public static int actionHide = R.string.action_hide;
	public static int actionRemove = R.string.action_remove;
	public static int addFavorite = R.string.add_favorite;
	public static int allFilesAccessMessage = R.string.all_files_access_message;
	public static int audios = R.string.audios;
	public static int backup = R.string.backup;
	public static int backupNotConfigured = R.string.backup_not_configured;
	public static int backupNotConfiguredMessage = R.string.backup_not_configured_message;
	public static int backupSettings = R.string.backup_settings;
	/**
	 * Each of the six backupStatus fields reads its own entry; the state and status fields further
	 * down are separate entries again, so a backup status field cannot stand in for them.
	 */
	public static int backupStatusCancelled = R.string.backup_status_cancelled;
	public static int backupStatusFailure = R.string.backup_status_failure;
	public static int backupStatusInitialized = R.string.backup_status_initialized;
	public static int backupStatusRunning = R.string.backup_status_running;
	public static int backupStatusSuccess = R.string.backup_status_success;
	public static int backupStatusWaiting = R.string.backup_status_waiting;
	public static int backupTitle = R.string.backup_title;
	public static int cacheClearedMessage = R.string.cache_cleared_message;
	public static int cacheSizeSummaryFormat = R.string.cache_size_summary_format;
	public static int cameraRoll = R.string.camera_roll;
	public static int cancel = R.string.cancel;
	public static int cannotCopyIntoSubfolder = R.string.cannot_copy_into_subfolder;
	public static int cannotMoveIntoSubfolder = R.string.cannot_move_into_subfolder;
	public static int cannotSendFolders = R.string.cannot_send_folders;
	public static int changeBackupLocation = R.string.change_backup_location;
	public static int clearCacheConfirmMessage = R.string.clear_cache_confirm_message;
	public static int clearCacheTitle = R.string.clear_cache_title;
	public static int compress = R.string.compress;
	public static int compressTitle = R.string.compress_title;
	public static int conflictTitle = R.string.conflict_title;
	public static int copyCancelled = R.string.copy_cancelled;
	public static int copyFailed = R.string.copy_failed;
	public static int copyTo = R.string.copy_to;
	public static int copying = R.string.copying;
	public static int createError = R.string.create_error;
	public static int createFileFailed = R.string.create_file_failed;
	public static int createFolderFailed = R.string.create_folder_failed;
	public static int crossServerCopyUnsupported = R.string.cross_server_copy_unsupported;
	public static int delete = R.string.delete;
	public static int deleteConfirm = R.string.delete_confirm;
	public static int deleteConnectionMessage = R.string.delete_connection_message;
	public static int deleteConnectionTitle = R.string.delete_connection_title;
	public static int deleteFailed = R.string.delete_failed;
	public static int deleteMessage = R.string.delete_message;
	public static int deleteTitle = R.string.delete_title;
	public static int deletedCount = R.string.deleted_count;
	public static int discoveredServers = R.string.discovered_servers;
	public static int documents = R.string.documents;
	public static int download = R.string.download;
	public static int downloadError = R.string.download_error;
	public static int downloads = R.string.downloads;
	public static int duplicate = R.string.duplicate;
	public static int duplicateFailed = R.string.duplicate_failed;
	public static int emptyFolder = R.string.empty_folder;
	/**
	 * error, errorTitle and genericError are three distinct entries; error is also reachable as
	 * ERROR above.
	 */
	public static int error = R.string.error;
	public static int errorTitle = R.string.error_title;
	public static int estimatedTimeLabel = R.string.estimated_time_label;
	public static int extensionHint = R.string.extension_hint;
	public static int extract = R.string.extract;
	public static int favorites = R.string.favorites;
	public static int fileCreated = R.string.file_created;
	public static int fileExistsMessage = R.string.file_exists_message;
	public static int fileNameHint = R.string.file_name_hint;
	public static int fileNotFound = R.string.file_not_found;
	/**
	 * fileSingular and filesPlural, like folderSingular and foldersPlural, are plain R.string
	 * entries rather than an R.plurals resource, so the caller has to choose the form that fits a
	 * count.
	 */
	public static int fileSingular = R.string.file_singular;
	public static int fileTransfer = R.string.file_transfer;
	public static int filesPlural = R.string.files_plural;
	public static int folderCreated = R.string.folder_created;
	public static int folderNameHint = R.string.folder_name_hint;
	public static int folderSingular = R.string.folder_singular;
	public static int foldersPlural = R.string.folders_plural;
	public static int ftpAddress = R.string.ftp_address;
	public static int ftpDismiss = R.string.ftp_dismiss;
	public static int ftpLabel = R.string.ftp_label;
	public static int ftpPort = R.string.ftp_port;
	/**
	 * The three FTP protocol labels read separate entries; ftpLabel and ftpsLabel are two more,
	 * distinct from them.
	 */
	public static int ftpProtocolExplicitTls = R.string.ftp_protocol_explicit_tls;
	public static int ftpProtocolImplicitTls = R.string.ftp_protocol_implicit_tls;
	public static int ftpProtocolPlain = R.string.ftp_protocol_plain;
	public static int ftpServer = R.string.ftp_server;
	public static int ftpServerStarted = R.string.ftp_server_started;
	public static int ftpStop = R.string.ftp_stop;
	public static int ftpsLabel = R.string.ftps_label;
	public static int genericError = R.string.generic_error;
	public static int grantAccess = R.string.grant_access;
	public static int help = R.string.help;
	public static int home = R.string.home;
	public static int hostRequired = R.string.host_required;
	public static int imageLoadFailed = R.string.image_load_failed;
	public static int images = R.string.images;
	public static int info = R.string.info;
	public static int internalStorage = R.string.internal_storage;
	public static int invalidFileName = R.string.invalid_file_name;
	public static int itemsCopied = R.string.items_copied;
	public static int listFolderError = R.string.list_folder_error;
	public static int loadErrorTitle = R.string.load_error_title;
	public static int loadFailed = R.string.load_failed;
	public static int localSourcesHeader = R.string.local_sources_header;
	public static int localStorageName = R.string.local_storage_name;
	public static int loginTitle = R.string.login_title;
	public static int minutesUnit = R.string.minutes_unit;
	public static int move = R.string.move;
	public static int myDrive = R.string.my_drive;
	public static int nearbyDialogTitle = R.string.nearby_dialog_title;
	public static int nearbyReceive = R.string.nearby_receive;
	public static int nearbySend = R.string.nearby_send;
	public static int nearbyShare = R.string.nearby_share;
	public static int newFolder = R.string.new_folder;
	public static int newTextFile = R.string.new_text_file;
	public static int noAppFound = R.string.no_app_found;
	public static int noAppToOpen = R.string.no_app_to_open;
	public static int noFilesReceived = R.string.no_files_received;
	public static int noItemsSelected = R.string.no_items_selected;
	public static int noTransfers = R.string.no_transfers;
	public static int notNow = R.string.not_now;
	public static int notificationIdle = R.string.notification_idle;
	public static int notificationScanning = R.string.notification_scanning;
	/**
	 * StringIds.notificationTitle and ViewIds.notificationTitle share a simple name but read
	 * R.string and R.id respectively. A static import of both classes makes the bare name
	 * ambiguous, so qualify it with the class name.
	 */
	public static int notificationTitle = R.string.notification_title;
	public static int notificationTransferring = R.string.notification_transferring;
	public static int notificationTransfers = R.string.notification_transfers;
	public static int ok = R.string.ok;
	public static int openAsText = R.string.open_as_text;
	public static int openWith = R.string.open_with;
	public static int openWithTitle = R.string.open_with_title;
	public static int overrideButton = R.string.override_button;
	public static int passphraseLabel = R.string.passphrase_label;
	public static int passwordHint = R.string.password_hint;
	/**
	 * passwordLabel clashes the same way with ViewIds.passwordLabel, which reads
	 * R.id.password_label.
	 */
	public static int passwordLabel = R.string.password_label;
	public static int permissionRequired = R.string.permission_required;
	public static int pickBackupLocation = R.string.pick_backup_location;
	public static int play = R.string.play;
	public static int receiveStarting = R.string.receive_starting;
	public static int receiveTitle = R.string.receive_title;
	public static int remainingFilesLabel = R.string.remaining_files_label;
	public static int removeAds = R.string.remove_ads;
	public static int removeFavorite = R.string.remove_favorite;
	public static int rename = R.string.rename;
	public static int renameFailed = R.string.rename_failed;
	public static int renameSucceeded = R.string.rename_succeeded;
	public static int renameTitle = R.string.rename_title;
	public static int rootAccessMessage = R.string.root_access_message;
	public static int rootAccessTitle = R.string.root_access_title;
	public static int rootDirectory = R.string.root_directory;
	public static int sambaFolderNoDate = R.string.samba_folder_no_date;
	public static int saveErrorTitle = R.string.save_error_title;
	public static int saveLocationFormat = R.string.save_location_format;
	public static int saveToDevice = R.string.save_to_device;
	public static int savedSourcesHeader = R.string.saved_sources_header;
	public static int sdCard = R.string.sd_card;
	public static int sdCardAccessMessage = R.string.sd_card_access_message;
	public static int sdcardPermissionMessage = R.string.sdcard_permission_message;
	public static int sdcardPermissionSelect = R.string.sdcard_permission_select;
	public static int sdcardPermissionTitle = R.string.sdcard_permission_title;
	public static int searchingDevices = R.string.searching_devices;
	/**
	 * seconds and secondsUnit read different entries; only secondsUnit has a matching minutesUnit.
	 */
	public static int seconds = R.string.seconds;
	public static int secondsUnit = R.string.seconds_unit;
	public static int selectKeyFile = R.string.select_key_file;
	public static int selectedCount = R.string.selected_count;
	public static int send = R.string.send;
	public static int setBackupLocation = R.string.set_backup_location;
	public static int setUp = R.string.set_up;
	public static int sftpLabel = R.string.sftp_label;
	public static int shareChooserTitle = R.string.share_chooser_title;
	public static int shareFailed = R.string.share_failed;
	public static int shareFile = R.string.share_file;
	public static int shareVia = R.string.share_via;
	public static int shareWithTitle = R.string.share_with_title;
	public static int sharedDrives = R.string.shared_drives;
	public static int sharedWithMe = R.string.shared_with_me;
	public static int skipButton = R.string.skip_button;
	public static int sortDate = R.string.sort_date;
	public static int sortName = R.string.sort_name;
	public static int sortSize = R.string.sort_size;
	public static int sortType = R.string.sort_type;
	public static int starred = R.string.starred;
	/**
	 * The state and status fields are two independent sets. Only Failed and Waiting appear in
	 * both, as separate entries; Cancelled and Finished exist only as state fields, and Complete
	 * and Receiving only as status fields.
	 */
	public static int stateCancelled = R.string.state_cancelled;
	public static int stateFailed = R.string.state_failed;
	public static int stateFinished = R.string.state_finished;
	public static int stateWaiting = R.string.state_waiting;
	public static int statusComplete = R.string.status_complete;
	public static int statusFailed = R.string.status_failed;
	public static int statusReceiving = R.string.status_receiving;
	public static int statusWaiting = R.string.status_waiting;
	public static int syncFolder = R.string.sync_folder;
	public static int syncTitle = R.string.sync_title;
	public static int timeUnknown = R.string.time_unknown;
	public static int tools = R.string.tools;
	public static int transferComplete = R.string.transfer_complete;
	public static int transferCountFormat = R.string.transfer_count_format;
	/**
	 * transferFailed repeats TRANSFER_FAILED above; transferComplete and transferSucceeded are
	 * separate entries.
	 */
	public static int transferFailed = R.string.transfer_failed;
	public static int transferSucceeded = R.string.transfer_succeeded;
	public static int transferTitle = R.string.transfer_title;
	public static int transferring = R.string.transferring;
	public static int trust = R.string.trust;
	public static int trustServerMessage = R.string.trust_server_message;
	public static int trustServerTitle = R.string.trust_server_title;
	public static int unauthorized = R.string.unauthorized;
	public static int upgrade = R.string.upgrade;
	public static int upgradeMessage = R.string.upgrade_message;
	public static int upgradeTitle = R.string.upgrade_title;
	public static int uploadError = R.string.upload_error;
	public static int urlRequired = R.string.url_required;
	public static int urlSchemeRequired = R.string.url_scheme_required;
	public static int userNameHint = R.string.user_name_hint;
	public static int videos = R.string.videos;
	/**
	 * The eleven fileInfo fields start the unsorted tail; they all read entries prefixed
	 * file_info_ and are kept together rather than in name order.
	 */
	public static int fileInfoName = R.string.file_info_name;
	public static int fileInfoLocation = R.string.file_info_location;
	public static int fileInfoSize = R.string.file_info_size;
	public static int fileInfoModified = R.string.file_info_modified;
	public static int fileInfoType = R.string.file_info_type;
	public static int fileInfoFolder = R.string.file_info_folder;
	public static int fileInfoConnection = R.string.file_info_connection;
	public static int fileInfoLink = R.string.file_info_link;
	public static int fileInfoSyncStatus = R.string.file_info_sync_status;
	public static int fileInfoSyncRemote = R.string.file_info_sync_remote;
	public static int fileInfoSyncTime = R.string.file_info_sync_time;
	/**
	 * pickerTitle is the general entry; the three pickerTitle variants and pickerChooseFolder each
	 * read their own.
	 */
	public static int pickerTitle = R.string.picker_title;
	public static int pickerTitleEncoding = R.string.picker_title_encoding;
	public static int pickerTitleFontSize = R.string.picker_title_font_size;
	public static int pickerTitleFtpProtocol = R.string.picker_title_ftp_protocol;
	public static int pickerChooseFolder = R.string.picker_choose_folder;
	/**
	 * operationCancelled is the last field and is separate from copyCancelled, stateCancelled and
	 * backupStatusCancelled, each of which reads its own R entry.
	 */
	public static int operationCancelled = R.string.operation_cancelled;
}
