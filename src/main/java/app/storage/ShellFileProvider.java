package app.storage;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import app.errors.ShellException;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.perm.PermissionInfo;
import app.root.RootAccess;
import app.shell.Command;
import app.shell.Shell;
import app.shell.ShellCommand;
import app.util.MediaTypes;

import org.apache.commons.io.FilenameUtils;

public class ShellFileProvider extends LocalStorageProvider {
	static {
		// Runs once at class load and turns off RootAccess debug mode for the whole process.
		RootAccess.debugMode = false;
	}

	/**
	 * Error placed in an OperationResult when the shell raised a ShellException and no fallback
	 * succeeded.
	 */
	public static class RootDeniedException extends RuntimeException {
	}
	
	// ls prefix
	private static String toolPrefix = null;
	
	// for reuse if possible
	private Shell shell = null;
	
	// shared by the static permission calls, reused until it closes
	private static Shell permissionShell = null;
	
	// for faster results
	private Map existenceCache = Collections.synchronizedMap(new HashMap()); 
	
	public static OperationResult setPermissions(FileEntry entry, String perm) {
		try {
			ensureWritable(entry.getNormalizedPath());
			if (perm.length() != 9) {
				MediaTypes.logDebug("Wrong permission format: " + perm);
				// not a 9 digit permission string
				// TODO: Should we throw an exception??
				return new OperationResult(false);
			}
			
			// Any character other than '-' counts as a set bit, so "rwxr-x---" gives 7, 5 and 0
			// and runs "chmod 750".
			int[] permArray = new int[9];
			for (int i = 0; i < perm.length(); i++) {
				permArray[i] = (perm.charAt(i) == '-') ? 0 : 1;
			}
			
			String owner = "" + (permArray[0] * 4 + permArray[1] * 2 + permArray[2]);
			String group = "" + (permArray[3] * 4 + permArray[4] * 2 + permArray[5]);
			String other = "" + (permArray[6] * 4 + permArray[7] * 2 + permArray[8]);
			
			// execute chmod command
			String chmod = "chmod " + owner + group + other + " " + escapePath(entry.getNormalizedPath());
			ShellCommand cmd = new ShellCommand(0, false, chmod);
			// Uses a shared static shell instead of the instance shell, since this method is static.
			Shell shell = getPermissionShell();
			shell.add(cmd);
			waitForCommand(shell, cmd);
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				return new OperationResult(false, new RootDeniedException());
			}
			return new OperationResult(false, ex);
		}
		
		return new OperationResult();
	}
	
	private static void waitForCommand(Shell shell, Command cmd) {
		// Polls in 500 ms slices and rechecks isFinished under the lock, so a notify sent between
		// the checks is not missed. There is no time limit; the wait ends when the shell closes or
		// the thread is interrupted.
		while (!cmd.isFinished() && !shell.isClosed()) {
			synchronized (cmd) {
				try {
					if (!cmd.isFinished()) cmd.wait(500);
				}
				catch (InterruptedException ex) {
					MediaTypes.logException(ex);
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			if (!cmd.isStarted() && !cmd.isFinished()) {
				if (!shell.executing && !shell.reading) {
					// not executing, not reading
					MediaTypes.logDebug("Waiting for a command to be executed in a shell that is not executing and not reading! \n\n Command: " + cmd.getCommand());
					new Exception().setStackTrace(Thread.currentThread().getStackTrace());
					
				}
				else if (shell.executing && !shell.reading) {
					MediaTypes.logDebug("Waiting for a command to be executed in a shell that is executing but not reading! \n\n Command: " + cmd.getCommand());
					new Exception().setStackTrace(Thread.currentThread().getStackTrace());
					
				}
				else {
					MediaTypes.logDebug("Waiting for a command to be executed in a shell that is not reading! \n\n Command: " + cmd.getCommand());
					new Exception().setStackTrace(Thread.currentThread().getStackTrace());
					
				}
			}
		}
	}
	
	private String prefixCommand(String command) {
		return getToolPrefix() + " " + command;
	}
	
	private static String getToolPrefix() {
		if (toolPrefix == null) {
			// Chosen once per process by the first caller and shared by all instances. The empty
			// prefix is also the fallback when no ls is found.
			if (RootAccess.getToolbox().hasCommand("ls")) {
				// 'ls' command exists
				toolPrefix = "";
			}
			else if (RootAccess.getToolbox().hasCommand("toolbox") && RootAccess.getToolbox().isCommandInToolbox("ls", "toolbox")) {
				// 'toolbox ls' command exists
				toolPrefix = "toolbox ";
			}
			else if (RootAccess.getToolbox().hasCommand("busybox") && RootAccess.getToolbox().isCommandInToolbox("ls", "busybox")) {
				// 'busybox ls' command exists
				toolPrefix = "busybox ";
			}
			else {
				// well, I give up
				toolPrefix = "";
			}
		}
		
		return toolPrefix;
	}
	
	private String lsCommand() {
		String prefix = getToolPrefix();
		if (prefix.startsWith("busybox")) {
			// -e makes busybox print the full timestamp with seconds and year, which parseLsFields
			// expects.
			return prefix + "ls -ael ";
		}
		else {
			return prefix + "ls -al ";
		}
	}
	
	private static synchronized Shell getPermissionShell() throws ShellException, IOException, TimeoutException {
		if (permissionShell == null || permissionShell.isClosed()) {
			permissionShell = Shell.open();
		}
		return permissionShell;
	}
	
	private synchronized Shell getShell() throws ShellException, IOException, TimeoutException {
		// One shell is reused across calls and reopened only after it closes.
		if (shell == null || shell.isClosed()) {
			shell = Shell.open();
		}
		
		return shell;
	}

	private synchronized boolean isDirectory(FileEntry dir) {
		String fullPath = dir.getHash();
		// A relative link target is resolved against the folder that holds the link.
		if (!fullPath.startsWith("/")) {
			fullPath = dir.getParent().getNormalizedPath() + fullPath; 
		}
		
		if (fullPath.endsWith("/")) {
			fullPath = fullPath.substring(0, fullPath.length()-1);
		}

		// check cache
		synchronized (existenceCache) {
			// Results are cached by absolute path without a trailing slash. A false from a failed
			// listing is cached the same way as a real one.
			if (existenceCache.get(fullPath) != null) {
				return (Boolean)existenceCache.get(fullPath);
			}
		}
		
		// get the directory the symlinked file is in
		String dirName = FilenameUtils.getFullPathNoEndSeparator(fullPath);
		// The containing folder is a copy of the entry with size, date, type and link cleared, so
		// listDirectory lists dirName.
		FileEntry myFolder = dir.clone();
		myFolder.setParent(null);
		myFolder.setPath(dirName);
		myFolder.setFolder(true);
		myFolder.setMimeType(null);
		myFolder.setSize(0);
		myFolder.setLastModified(0);
		myFolder.setHash(null);
		
		// get the file name
		String fileName = FilenameUtils.getName(fullPath);
		
		// look in the containing directory for your file
		boolean result = false;
		// listing that directory checks its links again, this one too: until the answer is known
		// it counts as not a folder, so a link to a sibling does not recurse without end
		synchronized (existenceCache) {
			existenceCache.put(fullPath, false);
		}
		try {
			// a resource can only be found if the containing folder is found
			List children = listDirectory(myFolder);
			if (children != null && children.size() > 0) {
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					FileEntry child = (FileEntry)iter.next();
					if (fileName.equals(child.getName())) {
						if (child.getHash() != null) {
							// link
							result = isDirectory(child);
						}
						else {
							result = child.isFolder();
						}
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			// defaults to not a folder
			MediaTypes.logException(ex);
		}	
		
		// cache and return
		synchronized (existenceCache) {
			existenceCache.put(fullPath, result);
		}
		return result;
	}

	public static void ensureWritable(String path) {
		try {
			// Paths under /etc/ or /vendor/ also remount /system read-write. Remount failures are
			// only logged, so the caller goes on and the later command decides the outcome.
			if (path.startsWith("/etc/") || path.startsWith("/vendor/")) {
				RootAccess.remount("/system", "RW");
			}
			RootAccess.remount(path, "RW");
		}
		catch (Exception ex) {
			// remount not supported or permitted?
			MediaTypes.logException(ex);
		}
	}
	
	private static String escapePath(String path) {
		if (path == null) {
			return null;
		}
		
		if (path.startsWith("/storage/emulated/0/")) {
			path = "/sdcard/"+path.substring("/storage/emulated/0/".length());
		}

		// escape every character the shell could interpret
		return path.replaceAll("([^A-Za-z0-9/._+,@%:=-])", "\\\\$1");
	}
	
	private void parseLsFields(String[] fields, FileEntry entry) {
		try {		
			// Field indexes depend on the same busybox check as parseLsName. With 'ls -ael' the
			// date is month, day, time and year from the seventh field on, shifted one further for
			// devices. Otherwise date and time follow the size, or come right after owner and
			// group for folders and links.
			if (lsCommand().startsWith("busybox")) {
				String sizeStr = null;
				String dateStr = null;
				if (fields[0].charAt(0) == 'c' || fields[0].charAt(0) == 'b' || fields[0].charAt(0) == 'p' || fields[0].charAt(0) == 's') { // device, pipe or socket
					sizeStr = "0";
					dateStr = fields[7] + " " + fields[8] + " " + fields[9] + " " + fields[10];
				}
				else {
					sizeStr = fields[4];
					dateStr = fields[6] + " " + fields[7] + " " + fields[8] + " " + fields[9];
				}
				
				// parse size
				try {
					entry.setSize(Long.parseLong(sizeStr));
				}
				catch (Exception ex) {
					MediaTypes.logException(ex);
				}
				
				// parse date
				DateFormat formatter = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
				try {
					entry.setLastModified(formatter.parse(dateStr).getTime());
				}
				catch (Exception ex) {
					MediaTypes.logException(ex);
				}
			}
			else {
				String sizeStr = null;
				String dateStr = null;	
				if (fields[0].charAt(0) == 'c' || fields[0].charAt(0) == 'b' || fields[0].charAt(0) == 'p' || fields[0].charAt(0) == 's') { // device, pipe or socket
					dateStr = fields[5] + " " + fields[6];
					entry.setSize(0);
				}
				else if (fields[0].charAt(0) == 'd' || fields[0].charAt(0) == 'l') { // folder or symlink
					dateStr = fields[3] + " " + fields[4];
					entry.setSize(0);
				}
				else {
					sizeStr = fields[3];
					dateStr = fields[4] + " " + fields[5];
					
					try {
						entry.setSize(Long.parseLong(sizeStr));
					}
					catch (Exception ex) {
						MediaTypes.logException(ex);
					}
				}
				
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
				try {
					entry.setLastModified(formatter.parse(dateStr).getTime());
				}
				catch (Exception ex) {
					MediaTypes.logException(ex);
				}
			}
		}
		catch (Exception ex) {
			MediaTypes.logException(ex);
		}
	}
	
	private void parseLsName(String line, FileEntry entry, FileEntry folder) {
		String name = null;
		String linkTo = null;
		
		try {
	    	// number of columns before the name column
			int skip = 0;
			// Column counts must match lsCommand. Busybox 'ls -ael' puts ten columns before the
			// name, or eleven for devices, which show major and minor. The other ls puts six, five
			// for folders and links (which show no size), and seven for devices.
			if (lsCommand().startsWith("busybox")) {
				if (line.charAt(0) == 'c' || line.charAt(0) == 'b' || line.charAt(0) == 'p' || line.charAt(0) == 's') { // device, pipe or socket
					skip = 11;
				}
				else {
					skip = 10;
				}
			}
			else {
				if (line.charAt(0) == 'c' || line.charAt(0) == 'b' || line.charAt(0) == 'p' || line.charAt(0) == 's') { // device, pipe or socket
					skip = 7;	
				}
				else if (line.charAt(0) == 'd' || line.charAt(0) == 'l') { // folder or symlink
					skip = 5;
				}
				else {
					skip = 7 - 1;
				}
			}

			// remove everything until the correct column  
			int i = 0;
			while (skip > 0 && i < line.length()) {
				while (!Character.isSpaceChar(line.charAt(i)) && i < line.length()) {
					i++;
				}
				while (Character.isSpaceChar(line.charAt(i)) && i < line.length()) {	// might go out of bounds
					i++;
				}
				skip--;
			}
			
			// This is the column with the name and the symlink destination
			name = line.substring(i);
			
			// Extract the "destination" field, if this file is a symlink
			int linkSeparator = name.indexOf("->");
			if (linkSeparator >= 0) {
				linkTo = name.substring(linkSeparator+2).trim();
				name = name.substring(0,linkSeparator).trim();
			}
			else {
				name = name.trim();
			}
			
			entry.setName(name);
			entry.setPath(folder.getNormalizedPath() + name);
			entry.setHash(linkTo);
		}
		catch (Exception ex) {
			MediaTypes.logException(ex);
		}
    	
    	// check if directory
    	if (line.charAt(0) == 'd') {
    		entry.setFolder(true);
    	}
    	else if (line.charAt(0) == 'l' && linkTo != null) {
    		entry.setFolder(true);
    	}
    	else {
    		entry.setFolder(false);
    	}	
	}
	
	protected synchronized List listDirectory(final FileEntry folder) throws ShellException {
		final boolean[] ok = {true};
		List tmpResult; 
		try {	
			final List listResult = Collections.synchronizedList(new ArrayList());
			tmpResult = listResult;
			
			// first run the "ls" command, to find out the file names
			String command = lsCommand() + escapePath(folder.getNormalizedPath());
			// A fresh random id per listing. onOutput drops lines with another id, so output from
			// other commands on the shared shell is not parsed into this folder.
			final int id = new Random(new Date().getTime()).nextInt();
			ShellCommand cmd = new ShellCommand(id, false, command) {
				@Override
				public void onOutput(int id1, String line) {
					if (ok[0] && id1 == id) {
						try {
							// split on spaces
							List fieldsList = new ArrayList();
							String[] parts = line.split(" ");
							for (String str : parts) {
								if (str != null && !str.trim().equals("")) {
									fieldsList.add(str);
								}
							}
							
							// get fields
							String[] fields = (String[])fieldsList.toArray(new String[0]);
							
							// expect more than five columns and a ten character mode field
							if (!(fields.length > 5 && fields[0].length()==10)) {
								ok[0] = false;
								MediaTypes.logMessage("Error: Unexpected ls cmd result: " + line);
								return;
							}
							else if (fields[0].charAt(0) == 's' || fields[0].charAt(0) == 'p') {
								// do not support sockets, fifo
								return;
							}
							
							// create new entry
							FileEntry entry = folder.clone();
							// Each entry starts as a copy of the folder and is then filled in from
							// the line.
							entry.setParent(folder);
	
							// get the file name, and determine if directory
							parseLsName(line, entry, folder);
							
							// parse the line into provider item
							PermissionInfo permInfo = RootAccess.getToolbox().parseLsLine(line);
							entry.setMimeType(permissionString(permInfo));
							parseLsFields(fields, entry);
							
							synchronized (listResult) {
								listResult.add(entry);
							}
						}
						catch (Exception ex) {
							MediaTypes.logException(ex);
							ok[0] = false;
						}
					}
				}
			};
			Shell shell = getShell();
			shell.add(cmd);
			waitForCommand(shell, cmd);	
		}
		catch (Exception ex) {
			MediaTypes.logException(ex);
			// a refused root shell reaches getInfo, which reports it if the fallback fails too
			if (ex instanceof ShellException) throw (ShellException) ex;
			return null;
		}
		
		try {
			// then check if each file is a symlink to a directory
			synchronized (tmpResult) {
				for (Iterator iter = tmpResult.iterator(); iter.hasNext(); ) {
					FileEntry entry = (FileEntry)iter.next();
					if (entry.getHash() != null) {
						entry.setFolder(isDirectory(entry));
					}
				}
			}
		}
		catch (Exception ex) {
			MediaTypes.logException(ex);
		}
		
		// if everything went ok, return the entries
		if (ok[0]) {
			return tmpResult;
		}
		
		return null;
	}
	
	@Override
	public OperationResult getInfo(FileEntry entry) {
		List entries = null;
		boolean exOccured = false;
		try {
			// list children using shell
			entries = listDirectory(entry);
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
		}
			
		OperationResult result = null;
		// An empty listing falls through to the superclass just like a failed one.
		if (entries != null && entries.size() > 0) {
			result = new OperationResult(entries);
		}
		else {
			// last ditch, maybe super can do it??
			result = super.getInfo(entry);
			// A shell refusal is reported as RootDeniedException only when the superclass also
			// fails.
			if (exOccured && result.error != null) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		
		return result;
	}

	protected String permissionString(PermissionInfo permInfo) {
		// The result is stored as the entry's mime type. Missing parts default to full access for
		// owner and group and none for others, and null info gives rwxrwxrwx.
		if (permInfo == null) {
			return "rwxrwxrwx";
		}
		
		// user files
		String ownerStr = permInfo.getOwnerPermissions();
		if (ownerStr == null) {
			ownerStr = "rwx";
		}
		
		// group files
		String groupStr = permInfo.getGroupPermissions();
		if (groupStr == null) {
			groupStr = "rwx";
		}
		
		// other files
		String otherStr = permInfo.getOtherPermissions();
		if (otherStr == null) {
			otherStr = "---";
		}
		
		return ownerStr+groupStr+otherStr;
	}
	
	@Override
	public OperationResult createFolder2(FileEntry folder, String newFolderName) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {		
			// touch file
			ensureWritable(folder.getNormalizedPath());
			String newFolderPath = folder.getNormalizedPath() + newFolderName;
			String createCommand = "touch " + escapePath(newFolderPath);
			ShellCommand cmd = new ShellCommand(0, false, prefixCommand(createCommand));
			Shell shell = getShell();
			shell.add(cmd);
			waitForCommand(shell, cmd);
			
			// update permissions on the created file, default to 'rwxrwxrwx'
			try {
				FileEntry newFile = folder.clone();
				newFile.setFolder(false);
				newFile.setPath(newFolderPath);
				// setPermissions returns its result rather than throwing. The result is not
				// checked, so a failed chmod leaves the touched file in place.
				setPermissions(newFile, "rwxrwxrwx");
			}
			catch (Exception ex) {
				// ignore any permission exceptions, they don't matter
			}
		}
		catch (Exception ex) {
			// Same pattern in the methods below: any exception on the shell path falls back to the
			// superclass, and a ShellException turns a failed fallback into RootDeniedException.
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.createFolder2(folder, newFolderName);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			// Reaching here means only that the command finished. Its output and exit status are
			// not read.
			result = new OperationResult();
		}
		
		return result;
	}
	
	@Override
	public OperationResult copyFile(FileEntry srcFile, FileEntry destFile, ProgressListener2 progress) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {	
			ensureWritable(destFile.getNormalizedPath());
			RootAccess.getToolbox().copyPath(escapePath(srcFile.getNormalizedPath()), escapePath(destFile.getNormalizedPath()), true, true);
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.copyFile(srcFile, destFile, progress);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			result = new OperationResult();
		}
		
		return result;
	}
	
	@Override
	public OperationResult renameFile(FileEntry file, String newFileName) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		FileEntry newFile = file.clone();
		try {	
			ensureWritable(file.getNormalizedPath());
			// Concatenation adds no separator, so the normalized folder path is expected to end
			// with one.
			String createCommand = "mkdir " + escapePath(file.getNormalizedPath() + newFileName);	
			ShellCommand cmd = new ShellCommand(0, false, prefixCommand(createCommand));
			Shell shell = getShell();
			shell.add(cmd);
			waitForCommand(shell, cmd);
			
			// point the entry at the created folder
			try {
				String dest = file.getNormalizedPath() + newFileName + "/";
				newFile.setParent(file);
				newFile.setPath(dest);
				newFile.setName(newFileName);
			}
			catch (Exception ex) {
				// ignored
			}
			
			// update permissions on the created file, default to 'rwxrwxrwx'
			try {
				setPermissions(newFile, "rwxrwxrwx");
			}
			catch (Exception ex) {
				// ignore any permission exceptions, they don't matter
			}
		}
		catch (Exception ex) {
			MediaTypes.logException(ex);
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.renameFile(file, newFileName);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			result = new OperationResult(newFile);
		}		
		return result;
	}
	
	@Override
	public OperationResult deleteFile(FileEntry file) {
		return super.deleteFile(file);
	}
	
	@Override
	public OperationResult getRoot() {
		FileEntry root = new FileEntry();
		root.setName(RootLabel.getLabel());
		root.setPath("/");
		root.setFolder(true);
		root.setProtocolType(ProtocolType.ProtocolTypeLocal);
		root.setServerId("Local~Root");
		return new OperationResult(root);
	}
	
	@Override
	public OperationResult createFile(FileEntry folder, String newFileName) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {	
			// 'mv' file
			ensureWritable(folder.getNormalizedPath());
			// Needs a parent. Without one, the NullPointerException sends the call to the
			// superclass and keeps its error, since it is not a ShellException.
			String dest = FilenameUtils.concat(folder.getParent().getNormalizedPath(), newFileName);
			String createCommand = "mv " + escapePath(folder.getNormalizedPath()) + " " + escapePath(dest);
			ShellCommand cmd = new ShellCommand(0, false, prefixCommand(createCommand));
			Shell shell = getShell();
			shell.add(cmd);
			waitForCommand(shell, cmd);
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.createFile(folder, newFileName);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			result = new OperationResult();
		}
		
		return result;
	}
	
	@Override
	public OperationResult getInfoList(List entries) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {
			// Entries are removed one at a time with rm -rf. An exception part way through hands
			// the whole list to the superclass, including entries already removed.
			for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
				FileEntry entry = (FileEntry)iter.next();
				String entryPath = entry.getNormalizedPath(); 
				ensureWritable(entryPath);
				String deleteCommand = "rm -rf " + escapePath(entryPath);
				ShellCommand cmd = new ShellCommand(0, false, prefixCommand(deleteCommand));
				Shell shell = getShell();
				shell.add(cmd);
				waitForCommand(shell, cmd);
			}
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.getInfoList(entries);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			result = new OperationResult();
		}
		
		return result;
	}
	
	@Override
	public OperationResult listChildren(List children, FileEntry destFolder) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {
			ensureWritable(destFolder.getNormalizedPath());
			
			for (Iterator iter = children.iterator(); iter.hasNext(); ) {
				FileEntry entry = (FileEntry)iter.next();
				String dirName = entry.getNormalizedPath();

				String destDirName = null;
				// Folder destinations get a trailing separator. The entry name is kept, so mv
				// places each entry directly under destFolder.
				if (entry.isFolder()) {
					destDirName = destFolder.getNormalizedPath() + entry.getName() + "/";
				}
				else {
					destDirName = destFolder.getNormalizedPath() + entry.getName();
				}
				
				String moveCommand = "mv " + escapePath(dirName) + " " + escapePath(destDirName);
				ShellCommand cmd = new ShellCommand(0, false, prefixCommand(moveCommand));
				Shell shell = getShell();
				shell.add(cmd);
				waitForCommand(shell, cmd);
			}
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.listChildren(children, destFolder);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			result = new OperationResult();
		}
		
		return result;
	}
	
	@Override
	public OperationResult moveFileWithListener(FileEntry srcFile, FileEntry destFolder, ProgressListener2 progress) {
		boolean exOccured = false;
		
		boolean useLocalFallback = false;
		try {	
			ensureWritable(destFolder.getNormalizedPath());
			String dest = destFolder.getNormalizedPath();
			String last = srcFile.getName();
			// Copies the source to destFolder plus the source's own name.
			RootAccess.getToolbox().copyPath(escapePath(srcFile.getNormalizedPath()), escapePath(dest+last), true, true);
		}
		catch (Exception ex) {
			if (ex instanceof ShellException) {
				exOccured = true;
			}
			useLocalFallback = true;
		}	
			
		OperationResult result = null;
		if (useLocalFallback) {
			// last ditch, maybe super can do it??
			result = super.moveFileWithListener(srcFile, destFolder, progress);
			if (!result.success && exOccured) {
				result = new OperationResult(false, new RootDeniedException());
			}
		}
		else {
			FileEntry dest = destFolder.clone();
			dest.setName(srcFile.getName());
			dest.setPath(destFolder.getNormalizedPath() + srcFile.getName());
			dest.setParent(destFolder);
			dest.setFolder(srcFile.isFolder());
			result = new OperationResult(true, dest);
		}
		
		return result;
	}
	
}
