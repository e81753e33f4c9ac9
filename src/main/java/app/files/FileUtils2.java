/*
 * Collects static helpers for a file browser: locale-aware ordering of strings and file entries,
 * lookup of the device's local address, choice of ports and thumbnail size, and loading of native
 * libraries. Sorting is the main path: sortFiles builds FileComparator instances, which order
 * names through compareLocalized. For lists over 1000 entries on a multi-core device, it sorts
 * chunks on a thread pool and then merges them by repeatedly taking the smallest chunk head. Two
 * static fields hold shared state: a compiled digit regex used by toSortKey and a flag that makes
 * loadNativeLibraries return early after its first run.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.alrinex.fileexplorer.ads.PurchaseHelper;

import app.sorting.SortOptions.SortField;
import app.sorting.SortOptions.SortOrder;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.MenuIds;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.util.MediaTypes;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 *  Helper functions related to files.
 */
public abstract class FileUtils2 {
	/** System property naming this device's address, e.g. "127.0.0.1"; unset: the interfaces are asked. */
	public static final String LOCAL_ADDRESS_PROPERTY = "app.local_address";
	/**
	 * Compiled once in the static block and shared by every toSortKey call; each call creates its
	 * own Matcher from it, so the pattern itself holds no per-call state.
	 */
	static Pattern digitPattern;
	/**
	 * Set to true at the end of loadNativeLibraries even when a library failed to load, so a
	 * failed load is not retried by later calls.
	 */
	static boolean nativeLoaded;

	static {
		digitPattern = Pattern.compile("\\d+");
		nativeLoaded = false;
	}
	
	/**
	 * Compares two strings with the default locale's collator; null sorts first.
	 */
	public static int compareLocalized(String str1, String str2) {
		// Two nulls compare equal, and a single null sorts before any non-null string.
		if (str1 == null && str2 == null) {
			return 0;
		} else if (str1 == null) {
			return -1;
		} else if (str2 == null) {
			return 1;
		} else {
			int result = 0;
			// A new Collator is fetched for every comparison, so a change of default locale takes
			// effect on the next call.
			try {
				Locale loc = Locale.getDefault();
				Collator collator = Collator.getInstance(loc);

				result = collator.compare(str1, str2);
			} catch (Exception ex) {
				MediaTypes.logException(ex);
				// If the collator throws, the strings fall back to plain UTF-16 code-unit order,
				// where "B" sorts before "a".
				result = str1.compareTo(str2);
			}
			return result;
		}
	}

    
    /**
     * Orders file entries by the chosen field and direction.
     */
    private static class FileComparator implements Comparator<FileEntry> {
        private SortField sortBy;
        private SortOrder sortOrder;
        
        FileComparator(SortField sortBy, SortOrder sortOrder) {
            this.sortBy = sortBy;
            this.sortOrder = sortOrder;
        }
        public int compareItems(FileEntry file1, FileEntry file2) {
            // Name sorting keeps folders before files in both directions; only the order of names
            // within each group flips for descending.
            if (this.sortBy == SortField.SortByName) {
                if (this.sortOrder == SortOrder.SortOrderAscending) {
                    // In ascending order, an entry that is null or has no name sorts first. The
                    // descending branch swaps the checks, so such entries sort last there.
                    if (file1 == null || file1.getName() == null) {
                        return -1;
                    } else if (file2 == null || file2.getName() == null) {
                        return 1;
                    } else {
                        if (file1.isFolder() && !file2.isFolder()) {
                            return -1;
                        } else if (!file1.isFolder() && file2.isFolder()) {
                            return 1;
                        }
                        // Decoded names are compared rather than raw names; getName is only used
                        // for the null check.
                        return compareLocalized(file1.getDecodedName(), file2.getDecodedName());
                    }
                } else {
                    if (file2 == null || file2.getName() == null) {
                        return -1;
                    } else if (file1 == null || file1.getName() == null) {
                        return 1;
                    } else {
                        if (file1.isFolder() && !file2.isFolder()) {
                            return -1;
                        } else if (!file1.isFolder() && file2.isFolder()) {
                            return 1;
                        }
                        return compareLocalized(file2.getDecodedName(), file1.getDecodedName());
                    }
                }
            } else if (this.sortBy == SortField.SortByType) {
                int compValue = 0;
                // Folders come before files and are ordered by name among themselves. Files are
                // grouped by extension, and files with the same extension are ordered by name.
                if (file1.isFolder() && file2.isFolder()) {
                    compValue = compareLocalized(file1.getDecodedName(), file2.getDecodedName());
                } else if (file1.isFolder() && !file2.isFolder()) {
                    compValue = -1;
                } else if (!file1.isFolder() && file2.isFolder()) {
                    compValue = 1;
                } else if (!file1.isFolder() && !file2.isFolder()) {
                    String ext1 = FilenameUtils.getExtension(file1.getNormalizedPath());
                    String ext2 = FilenameUtils.getExtension(file2.getNormalizedPath());
                    if (ext1 == null && ext2 == null) {
                        compValue = compareLocalized(file1.getDecodedName(), file2.getDecodedName());
                    } else if (ext1 != null && ext1.equals(ext2)) {
                        compValue = compareLocalized(file1.getDecodedName(), file2.getDecodedName());
                    } else if (ext1 != null) {
                        // Extensions are compared with String.compareTo, so unlike names they are
                        // case-sensitive: "TXT" sorts before "pdf".
                        compValue = ext1.compareTo(ext2);
                    } else if (ext2 != null)  {
                        compValue = -ext2.compareTo(ext1);
                    }
                }
                
                // The whole result is negated for descending order, so unlike name sorting,
                // folders end up after files.
                if (sortOrder == SortOrder.SortOrderAscending) {
                    return compValue;
                } else {
                    return -compValue;
                }
            } else if (this.sortBy == SortField.SortBySize) {
                if (sortOrder == SortOrder.SortOrderAscending) {
                    // Sizes are compared as longs, so there is no int overflow for files over 2
                    // GB.
                    return new Long(file1.getSize()).compareTo(file2.getSize());
                } else {
                    return new Long(file2.getSize()).compareTo(file1.getSize());
                }
            } else if (this.sortBy == SortField.SortByDate) {
                if (sortOrder == SortOrder.SortOrderAscending) {
                    return new Long(file1.getLastModified()).compareTo(file2.getLastModified());
                } else {
                    return new Long(file2.getLastModified()).compareTo(file1.getLastModified());
                }
            }
            // Any other sort field treats all entries as equal; Collections.sort is stable, so the
            // list keeps its existing order.
            return 0;
        }
        @Override
        public int compare(FileEntry file1, FileEntry file2) {
            // sortFiles also calls compareItems directly during its merge step, so both entry
            // points must give the same ordering.
            return this.compareItems(file1, file2);
        }
    }

	/**
	 * Returns the entry's name followed by its last-modified time, or "" if there is no name.
	 */
	public static String getFullName(FileEntry entry ) {
		// The name and timestamp are joined with no separator. For example, name "a.txt" with
		// last-modified 42 gives "a.txt42".
		StringBuilder result = new StringBuilder();		
		if (entry != null && entry.getName() != null) {
			result.append(entry.getName()).append(entry.getLastModified());
		}
		return result.toString();
	}

	/**
	 * Returns the Wi-Fi IP address, falling back to another local address and then loopback.
	 * The system property LOCAL_ADDRESS_PROPERTY, when set, is returned instead (runs on a test
	 * host set it to 127.0.0.1).
	 */
	public static String getLocalIpAddress(Context context) {		
		// A non-empty property value is returned as is, without any network checks.
		String ipStr = System.getProperty(LOCAL_ADDRESS_PROPERTY, "");
		if (!MediaTypes.isEmpty(ipStr)) return ipStr;
        try {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo wifiInfo = connManager.getActiveNetworkInfo();
                // The Wi-Fi manager is only queried when the active network is connected Wi-Fi;
                // mobile data and other networks fall through to the fallbacks below.
                if (wifiInfo != null && wifiInfo.isConnected() && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo info = wifiManager.getConnectionInfo();                                        
                        if (info != null) {
                            int ipAddress = info.getIpAddress();
                            
                            ByteBuffer buffer = ByteBuffer.allocate(4);                        
                            buffer.order(ByteOrder.LITTLE_ENDIAN);                        
                            buffer.putInt(ipAddress);                         
                            InetAddress address = InetAddress.getByAddress(null, buffer.array());
                            ipStr = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
        
        // This is also reached when any step above threw, because the exception is swallowed and
        // ipStr is still empty.
        if (MediaTypes.isEmpty(ipStr)) {
            ipStr = MediaTypes.getLocalIpAddress();
        }
        
        if (MediaTypes.isEmpty(ipStr)) {
            ipStr = "127.0.0.1";
        }
        
		return ipStr;
	}

	/**
	 * Returns the website address for the current language.
	 */
	public static String getWebsiteUrl(Context context) {
		// Only the first locale in the configuration's list is used. Any "zh" language, whatever
		// its region, selects the first address.
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		String lang = locale.getLanguage();
		if (lang.equals(new Locale("zh").getLanguage())) {
			return "http://www.filebrowser-cn.example";
		} else {
			return "https://www.filebrowser.example";
		}
	}

	/**
	 * Returns the server port, which differs between the paid and free versions.
	 */
	public static int getServerPort() {
        // A new purchase helper is built from AppConstants.mainActivity on every call; the paid
        // check selects 8565 and otherwise 9565.
        PurchaseHelper purchaseHelper = new PurchaseHelper(AppConstants.mainActivity); 
        if (purchaseHelper.isPaidVersion()) {
            return 8565;
        }
        return 9565;
	}

	/**
	 * Returns the backup server port, which differs between the paid and free versions.
	 */
	public static int getBackupServerPort() {
        // Uses the same paid check as getServerPort, and each backup port is two above the
        // matching main port: 8567 paid, 9567 free.
        PurchaseHelper purchaseHelper = new PurchaseHelper(AppConstants.mainActivity); 
        if (purchaseHelper.isPaidVersion()) {
            return 8567;
        }
        return 9567;
	}

	/**
	 * Returns the thumbnail size for the screen density.
	 */
	public static int getThumbnailSize() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    // The main activity stored in AppConstants is dereferenced here, so it must be non-null
	    // when this runs.
	    AppConstants.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenDensity = metrics.densityDpi;
        
        // The size scales with the density bucket from a base of 90. For example, 240 dpi gives 90
        // × 1.5 = 135, 320 gives 180, and anything below 240 gives 90.
        if (screenDensity >= 640) {
            return 360;
        } else if (screenDensity >= 480) {
            return 270;
        } else if (screenDensity >= 320) {
            return 180;
        } else if (screenDensity >= 240) {
            int appIconSize = (int)(90 * 1.5);
            return appIconSize;
        } else {
            return 90;
        }
	}

	/**
	 * Returns whether the connection uses a remote protocol.
	 */
	public static boolean isRemoteProtocol(ServerConnection serverConnection) {
		 // Any protocol type not in these nine comparisons, including a null type, returns false.
		 return (serverConnection.getProtocolType() == ProtocolType.ProtocolTypeSamba ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeBox ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeDropbox ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeFTP ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeSFTP ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeOneDrive ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeOwnCloud ||
				 serverConnection.getProtocolType() == ProtocolType.ProtocolTypeWebdav);		
	}

	/**
	 * Reads the tablet flag from the resources.
	 */
	public static boolean isTablet(Context context) {
		if (context != null) {
			// A null context returns false instead of reading the resource.
			return context.getResources().getBoolean(MenuIds.menuB);
		}
		return false;
	}
	
	/**
	 * Decodes a bitmap file, returning null on any failure.
	 */
	public static Bitmap decodeBitmapFile(String path) {
		// Error is caught as well as Exception, so OutOfMemoryError from a large image also ends
		// up as a null return.
		try {
			return BitmapFactory.decodeFile(path);
		} catch (Error error) {
			// Do nothing since we don't want to crash
		} catch (Exception e) {
		}
		return null;
	}



	public static void loadNativeLibraries() {
	    // The flag is read and written without synchronization.
	    if (FileUtils2.nativeLoaded) {
	        return;
	    }
        try {
            MediaTypes.logDebug("Begin to load native player lib");
            // Each library is loaded in its own try block, so a failure to load the player library
            // does not stop the second load.
            System.loadLibrary("mpv");
            MediaTypes.logDebug("End to load native player lib");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            MediaTypes.logMessage("=====>>>>> !!!!@ Failed to load native player lib:" + unsatisfiedLinkError.getMessage());
        }

        try {
            MediaTypes.logDebug("Begin to load native alrinex lib");
            System.loadLibrary("alrinex");
            MediaTypes.logDebug("End to load native alrinex lib");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError2) {
            MediaTypes.logMessage("=====>>>>> !!!!@ Failed to load native alrinex lib:" + unsatisfiedLinkError2.getMessage());
        }
        FileUtils2.nativeLoaded = true;
	}


	/**
	 * Builds a sort key: lowercased, with every run of digits zero-padded
	 * to 15 places so that numbers compare by value.
	 */
	public static String toSortKey(String input)
	{
	    // lowercase using the default locale
	    Locale locale = Locale.getDefault();
	    // Lowercasing uses the default locale, so the same input can give different keys under
	    // locales with special case rules, such as Turkish dotted and dotless i.
	    String lower = input.toLowerCase(locale);
	    StringBuffer target = new StringBuffer(lower.length() + 20); // extra room for padding
	    Matcher matcher = digitPattern.matcher(lower);
	    // Each digit run is replaced in place. For example, "File2" becomes "file000000000000002"
	    // and "file10" becomes "file000000000000010", so 2 sorts before 10 as a string.
	    while (matcher.find())
	    {
	        String digits = matcher.group(0);
	        BigInteger bi = null;
	        try {
	            bi = new BigInteger(digits);
	            // %015d sets a minimum width only, so runs longer than 15 digits are kept at full
	            // length rather than cut.
	            digits = String.format(locale, "%015d", bi);
	        } catch (Exception ex) {
				MediaTypes.logException(ex);
	        }
	        // Matcher.quoteReplacement keeps characters such as '\' and '$'
	        // from being interpreted in the replacement.
	        matcher.appendReplacement(target, Matcher.quoteReplacement(digits));
	   }
	   // Copies the text after the last digit run; without this call, trailing letters would be
	   // lost.
	   matcher.appendTail(target);
	   return target.toString();
	}

	/**
	 * Sorts file entries; large lists are split into chunks that are sorted
	 * in parallel and then merged.
	 * 
	 * @param files
	 * @param sortBy
	 * @param sortOrder
	 */
	public static void sortFiles( List <FileEntry> files, final SortField sortBy, final SortOrder sortOrder) {
	    try {
            int numProcessors = Runtime.getRuntime().availableProcessors();
            // Small lists, and devices with one processor, skip the thread pool and use a single
            // stable sort.
            if (files.size() > 1000 && numProcessors > 1) {
    	        // Chunks hold files.size() / numProcessors entries, so a remainder becomes one
    	        // extra small chunk. For example, 1003 entries on 4 cores gives 250 per chunk and
    	        // five chunks: 250, 250, 250, 250 and 3.
    	        int clampedFilesPerTask = files.size() / numProcessors;
    	        
    	        List< List<FileEntry> > parts = new ArrayList< List<FileEntry> >();  
    	        List<FileEntry> subList = null;
    	        for (int i = 0; i < files.size(); i++) {
    	            if (i % clampedFilesPerTask == 0) {
    	                subList = new ArrayList<FileEntry>(clampedFilesPerTask);
    	                parts.add(subList);
    	            }
    	            
    	            subList.add(files.get(i));
    	        }
    	        
    	        // Each chunk is a separate list, and each task sorts only its own list, so the
    	        // tasks share no mutable data.
    	        ExecutorService executorService = Executors.newFixedThreadPool(numProcessors);
    	        for (int i = 0; i < parts.size(); i++) {
    	            final List<FileEntry> part = parts.get(i);    	            
    	            executorService.execute(
    	                new Runnable() {                        
    	                    @Override
    	                    public void run() {
    	                        Collections.sort(part, new FileComparator(sortBy, sortOrder));
    	                    }
    	                }  
    	            );                
    	        }                
    	        executorService.shutdown();
    	        boolean interrupted = false;
    	        // Loops until every task has finished, even across interrupts, because the merge
    	        // below reads the sorted chunks. An interrupt is remembered and re-asserted
    	        // afterwards, so the caller can still see it.
    	        while (!executorService.isTerminated()) {
    	        try {
    	            executorService.awaitTermination( Long.MAX_VALUE, TimeUnit.NANOSECONDS );
    	        } catch ( InterruptedException e ) {
    	        	MediaTypes.logException(e);
    	        	interrupted = true;
    	        }              
    	        }
    	        if (interrupted) {
    	            Thread.currentThread().interrupt();
    	        }

    	        int mergeValue = parts.size();
                List< Queue<FileEntry> > queues = new ArrayList< Queue<FileEntry> >(); 
                // Each sorted chunk is copied into a FIFO queue, so peek and poll give its
                // smallest remaining entry.
                for (int i = 0; i < mergeValue; i++) {
                    List<FileEntry> fileList = parts.get(i);
                    Queue<FileEntry> fileQueue = new LinkedList<FileEntry>();
                    fileQueue.addAll(fileList);
                    queues.add(fileQueue);
                }
                
                FileComparator comparator = new FileComparator(sortBy, sortOrder);
                                            
                if (queues.size() > 0) {
                    // The caller's list is cleared and refilled in merged order; the chunks still
                    // hold every entry at this point.
                    files.clear();
                    int minQueueIndex = 0;
                    FileEntry obj1 = null;
                    // Iterate over the queues to compare all heads.
                    while (queues.size() > 0) {
                        // Each pass scans the head of every remaining queue, so the merge costs
                        // about entries × chunks comparisons.
                        minQueueIndex = 0;
                        obj1 = queues.get(0).peek();
                        // Find the min value
                        for (int i = 1; i < queues.size(); i++) {
                            FileEntry obj2 = queues.get(i).peek();
                            // Only a strictly smaller head replaces the current pick, so on a tie
                            // the earlier chunk wins and equal entries keep their original
                            // relative order.
                            if (comparator.compareItems(obj1, obj2) > 0) {
                                obj1 = obj2;
                                minQueueIndex = i;
                            }
                        }
                        // Add the min head to the result list
                        files.add(obj1);
                        Queue<FileEntry> minQueue = queues.get(minQueueIndex);
                        minQueue.poll();
    
                        // Emptied queues are removed, so peek never returns null from an exhausted
                        // queue, and the loop ends when all queues are gone.
                        if (minQueue.size() <= 0) {
                            queues.remove(minQueueIndex);
                        }
                    }
                }
            } else {                
                Collections.sort(files, new FileComparator(sortBy, sortOrder));
            }
        } catch (Exception ex) {
        	// Failures are logged and not rethrown; the caller gets no signal that sorting did not
        	// finish.
        	MediaTypes.logException(ex);
        }
	}

}
