package com.pelvorix.android.pop.netfs;

/**
 * One file or folder as a file system reports it. Times are in ms since the epoch.
 */
public class NetFileInfo {
	public String path;
	public String name;
	public long lastModifiedTime;
	public long size;
	public boolean readable;
	public boolean writable;
	public boolean hidden;
	public boolean isDirectory;
	public int folder_type;
}
