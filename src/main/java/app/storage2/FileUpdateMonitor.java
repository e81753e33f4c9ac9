package app.storage2;

import app.files.TaskRunner;

import com.alrinex.fileexplorer.filereaders.BackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ServerConnection;

import app.util.MediaTypes;

/**
 * Periodically checks watched local files for changes in size or modification time
 * and notifies the registered listener when one has changed.
 */
public class FileUpdateMonitor {
    /**
     * Lazy singleton with no locking.
     */
    private static FileUpdateMonitor instance = null;
    
    private Timer timer = null;

    /**
     * Several listeners may watch one path; each gets its own entry and its own snapshot.
     */
    private HashMap<String, List<WatchEntry>> watchedFiles = new HashMap<String, List<WatchEntry>>();

    // only allow a single check at a time
    private boolean checkInProgress = false;
  
    /**
     * Interface to implement in the class that must be notified for changes
     *
     */
    public interface FileChangeListener {
        //signal that the file has changed, returns if it was able to manage the change
		boolean handleChange(String path, ServerConnection observer, FileEntry remoteFile);
    }
    
    /**
     * Class to hold all the info about a file that is being watched
     *
     */
    class WatchEntry {
        private ServerConnection observer = null;
        private FileEntry file = null;
        private String path = "";
        /**
         * last* hold the current snapshot. prev* keep the one before it, so restoreSnapshot can
         * roll back.
         */
        private long lastSize;
        private long lastModified;
        private long prevSize;
        private long prevModified;
        private int failCount;
        private FileChangeListener checker = null;

        public WatchEntry(String path, ServerConnection observer,FileEntry remoteFile, FileChangeListener checker) {
            this.path = path;
            this.checker = checker;
            this.observer = observer;
            this.file = remoteFile;
            this.failCount = 0;
            this.refreshSnapshot();
        }

        /**
         * A missing file reads as size 0 and time 0, so a deletion shows up once as a change.
         */
        private void refreshSnapshot() {
            try {
                File file2 = new File(path);
                lastSize = file2.length();
                lastModified = file2.lastModified();
            } catch (Exception ex) {
                lastModified = 0;
            }
        }

        /**
         * Every call advances the snapshot, so a change is reported once unless restoreSnapshot
         * rolls it back.
         */
        public boolean hasChanged() {
            prevSize = lastSize;
            prevModified = lastModified;
            refreshSnapshot();
            boolean changed = prevSize != lastSize || prevModified != lastModified;
            return  changed;
        }

        /**
         * Rolling back makes the next check see the same change again, which retries the handler.
         */
        public void restoreSnapshot() {
        	lastSize = prevSize;
        	lastModified = prevModified;
        }
    }

    /**
     * @return the singleton instance
     */
    public static FileUpdateMonitor getInstance() {
        if (instance == null)
            instance = new FileUpdateMonitor();
        return instance;
    }


    /**
     * Starts watching for changes, watched files will be checked every 3 seconds
     */
    public void watch(String path, ServerConnection observer, FileEntry remoteFile, FileChangeListener checker) {
        List<WatchEntry> files = null;
        // No duplicate check: the same listener watching twice gets two entries and two
        // notifications.
        synchronized (watchedFiles) {
        if (watchedFiles.containsKey(path))
            files = watchedFiles.get(path);
        if (files == null)
            files = new ArrayList<WatchEntry>();
        synchronized (files) {
            files.add(new WatchEntry(path, observer, remoteFile, checker));
        }
        watchedFiles.put(path, files);
        }
        
        // The timer is created only on the first watch. After stop() the next watch starts a new
        // one.
        if (timer == null) {
	        //launches a timed task to check in 3 seconds now and all the next 3 seconds
            BackgroundService.scanning = true;
            BackgroundService.start(AppConstants.appContext);
            timer = new Timer();
	        // The task runs on the Timer's own thread, not the caller's.
	        timer.schedule(new TimerTask(){
	        	FileUpdateMonitor instance = FileUpdateMonitor.this;
				@Override
				public void run() {
					instance.checkAll();
				}}, 3000, 3000);
        }
    }

    /**
     * Stop watching for changes
     */
    public void stop() {
        if (timer != null) {
        	timer.cancel();
            timer = null;
        }
        BackgroundService.scanning = false;
        // Cancelled first, so no scheduled run overlaps. Then one last pass reports pending
        // changes before the list is cleared.
        this.checkAll();
        watchedFiles.clear();
    }

    /**
     * checks if any file has changed and runs a thread using the FileChangeListener interface
     * implementation handleChange method
     */
    private void checkAll() {
        // While any handler is running, the whole pass is skipped. Snapshots are not advanced, so
        // changes are caught on a later tick.
        if (checkInProgress) {
            return;
        }
        synchronized (watchedFiles) {
        for (Map.Entry<String, List<WatchEntry>> entry : watchedFiles.entrySet()) {
            final String path = entry.getKey();
            // grab the already loaded list
            final List<WatchEntry> candidate = entry.getValue();
            if (candidate == null)
                continue;
            // Locked per list, because checkEntry removes entries from it on another thread.
            synchronized (candidate) {
                // check all the watched items for this path
                for ( int j=0; j<candidate.size(); j++ ) {
            		final WatchEntry watchEntry = candidate.get(j);
            		if ((watchEntry == null) || (watchEntry.path == null))
            			continue;
            		if (watchEntry.hasChanged()) {
            			final FileChangeListener checker = watchEntry.checker;
		                // Several changed entries in one pass each start a handler. The first one
		                // to finish clears the flag.
		                synchronized (this) {
		                    checkInProgress = true;
		                }
						TaskRunner.execute(() -> checkEntry(checker, path, watchEntry, candidate));
	                }
            	}
            }
        }
        }
    }

    /*
     * this method is executed on a thread, it actually sends a notification of changed file
     */
    private void checkEntry(final FileChangeListener checker, final String path, final FileUpdateMonitor.WatchEntry candidate, final List<FileUpdateMonitor.WatchEntry> list ) {
        try {
            if (!checker.handleChange(path, candidate.observer, candidate.file)) {
            	recordFailure(candidate, list);
            } else {
            	candidate.failCount = 0;
            }
        } catch (Exception ex) {
            recordFailure(candidate, list);
        } finally {
            // Always cleared, even if handleChange throws. A thrown exception restores the
            // snapshot and counts as a failure.
            synchronized (this) {
                checkInProgress = false;
            }
        }
    }

    /**
     * Restores the entry's snapshot so the change is retried, and counts the failure.
     */
    private void recordFailure(final FileUpdateMonitor.WatchEntry candidate, final List<FileUpdateMonitor.WatchEntry> list) {
        candidate.restoreSnapshot();
        candidate.failCount = candidate.failCount + 1;
        // After 10 failed handlings in a row the entry is dropped.
        if (candidate.failCount >= 10) {
            MediaTypes.logDebug("Too many update failed, stop file udpate checking");
            synchronized (list) {
                list.remove(candidate);
            }
        }
    }
}
