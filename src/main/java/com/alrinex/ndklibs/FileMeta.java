/*
 * Plain holder for one directory entry, as Transport.list returns them. toString prints the name,
 * flags, comment and size, but not the times, type, symLink, pwd or rawString.
 */
package com.alrinex.ndklibs;

public class FileMeta {
	public double creationTime;
	public double modificationTime;
	public long fileSize;
	public boolean isDirectory;
	public boolean isHidden;
	public boolean isReadonly;
	public String symLink;

	public String comment;
	public long type;

	public String name;
	public String pwd;

	@SuppressWarnings("WeakerAccess")
	public String rawString;

	@Override
	public String toString() {
		return "name=" + name + " isDirectory=" + isDirectory + " isHidden=" + isHidden
				+ " isReadonly=" + isReadonly + " comment=" + comment
				+ " filesize=" + fileSize;
	}
}
