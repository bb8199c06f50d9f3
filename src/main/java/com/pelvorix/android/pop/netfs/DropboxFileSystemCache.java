/*
 * Records linked servers and the files and folders seen on them in an SQLite database, so lookups
 * can skip the network. setPath picks the folder and closes the open database when it changes;
 * instance() lazily opens DropboxCache.db there and returns the same object until the next change.
 * Each files row names its server and its parent folder's id. updateFiles replaces a folder's
 * children in one transaction, removing vanished children through deleteFile's path range so
 * nothing under them remains.
 */
package com.pelvorix.android.pop.netfs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Dropbox metadata cache: servers and the files seen on them, in an SQLite database under the
 * folder given to setPath. Ids start at 1, so 0 means not cached. A path is the same with or
 * without one trailing slash.
 */
public class DropboxFileSystemCache {

	/**
	 * One files row. id is filled only by queryFile, since toValues never writes it, and
	 * updateFile uses it to find the row.
	 */
	public static class DropboxFileCacheEntry {
		public int id;
		public int serverId;
		public int parentId;
		public String path;
		public String hash;
		public int isDir;
		public int mtime;
		public long size;
		public int checktime;
	}

	private static final String DB_FILE = "DropboxCache.db";
	/**
	 * queryFile reads the cursor by position, so this order must match its indexes 0 to 8.
	 */
	private static final String[] COLUMNS = { "id", "server_id", "parent_id", "path", "hash", "is_dir", "mtime", "size", "checktime" };

	private static String path = null;
	private static DropboxFileSystemCache cache = null;

	private final SQLiteDatabase db;

	private DropboxFileSystemCache(File file) {
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS servers (id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
		// UNIQUE (server_id, path) lets addFile find a row by path and keeps one row per path on
		// each server.
		db.execSQL("CREATE TABLE IF NOT EXISTS files (id INTEGER PRIMARY KEY, server_id INTEGER, parent_id INTEGER, path TEXT,"
				+ " hash TEXT, is_dir INTEGER, mtime INTEGER, size INTEGER, checktime INTEGER, UNIQUE (server_id, path))");
	}

	public static synchronized void setPath(String dir) {
		// The same folder again keeps the open database; a null dir throws NullPointerException
		// here.
		if (dir.equals(path))
			return;
		if (cache != null)
			cache.db.close();
		cache = null;
		path = dir;
	}

	public static synchronized DropboxFileSystemCache instance() {
		if (cache == null)
			cache = new DropboxFileSystemCache(new File(path, DB_FILE));
		return cache;
	}

	private static String key(String path) {
		// Drops one trailing slash: "/a/" gives "/a", "/a//" gives "/a/", and "/" stays as it is
		// because its length is 1.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	public void addServer(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// name is UNIQUE, so adding a known name keeps its row and id.
		db.insertWithOnConflict("servers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void delServer(String name) {
		// An unknown name gives id 0, which matches no row, so both deletes do nothing.
		String[] args = { String.valueOf(getServerId(name)) };
		db.delete("files", "server_id = ?", args);
		db.delete("servers", "id = ?", args);
	}

	public int getServerId(String name) {
		return queryId("servers", "name = ?", name);
	}

	public int getPathId(int serverId, String path) {
		return path == null ? 0 : queryId("files", "server_id = ? AND path = ?", String.valueOf(serverId), key(path));
	}

	public DropboxFileCacheEntry getFile(int serverId, int pathId) {
		return queryFile("server_id = ? AND id = ?", String.valueOf(serverId), String.valueOf(pathId));
	}

	public DropboxFileCacheEntry getFile(int serverId, String path) {
		return queryFile("server_id = ? AND path = ?", String.valueOf(serverId), key(path));
	}

	/**
	 * Inserts the entry, or rewrites the row of the same server and path, which keeps its id. The
	 * entry's own id is not used.
	 */
	public synchronized void addFile(DropboxFileCacheEntry entry) {
		ContentValues values = toValues(entry);
		// update() returns the rows it changed, so 0 means the path is new and gets inserted.
		if (db.update("files", values, "server_id = ? AND path = ?", new String[] { String.valueOf(entry.serverId), key(entry.path) }) == 0)
			db.insert("files", null, values);
	}

	public void updateFile(DropboxFileCacheEntry entry) {
		// With CONFLICT_REPLACE, a new path that another row of the server already holds deletes
		// that row, and this one takes the path.
		db.updateWithOnConflict("files", toValues(entry), "id = ?", new String[] { String.valueOf(entry.id) }, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The cached children of folder dirId become exactly these entries; a child that is gone is
	 * deleted with all under it.
	 */
	public synchronized void updateFiles(int serverId, int dirId, Map<String, DropboxFileCacheEntry> entries) {
		Set<String> keep = new HashSet<String>();
		for (DropboxFileCacheEntry entry : entries.values())
			keep.add(key(entry.path));
		// Deletes and inserts commit together; if anything throws, endTransaction runs without
		// setTransactionSuccessful and the cache rolls back.
		db.beginTransaction();
		try {
			Cursor c = db.query("files", new String[] { "path" }, "server_id = ? AND parent_id = ?",
					new String[] { String.valueOf(serverId), String.valueOf(dirId) }, null, null, null);
			while (c.moveToNext()) {
				// Example: stored children /a and /b, entries /b and /c: /a is deleted with /a/x,
				// /b is rewritten in place and /c is inserted.
				if (!keep.contains(c.getString(0)))
					deleteFile(serverId, c.getString(0));
			}
			c.close();
			for (DropboxFileCacheEntry entry : entries.values()) {
				// The caller's entries are changed: serverId and parentId are overwritten with the
				// folder's.
				entry.serverId = serverId;
				entry.parentId = dirId;
				addFile(entry);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Drops the path and everything under it. Paths under "/a" lie between "/a/" and "/a0", as '0'
	 * follows '/'.
	 */
	public void deleteFile(int serverId, String path) {
		String k = key(path);
		// For k = "/a" this matches "/a", "/a/x" and "/a/x/y", but not "/a.txt" ('.' sorts before
		// '/') nor "/ab" ('b' sorts after '0').
		db.delete("files", "server_id = ? AND (path = ? OR (path >= ? AND path < ?))",
				new String[] { String.valueOf(serverId), k, k + "/", k + "0" });
	}

	private static ContentValues toValues(DropboxFileCacheEntry entry) {
		ContentValues values = new ContentValues();
		values.put("server_id", entry.serverId);
		values.put("parent_id", entry.parentId);
		values.put("path", key(entry.path));
		values.put("hash", entry.hash);
		values.put("is_dir", entry.isDir);
		values.put("mtime", entry.mtime);
		values.put("size", entry.size);
		values.put("checktime", entry.checktime);
		return values;
	}

	private int queryId(String table, String selection, String... args) {
		Cursor c = db.query(table, new String[] { "id" }, selection, args, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private DropboxFileCacheEntry queryFile(String selection, String... args) {
		Cursor c = db.query("files", COLUMNS, selection, args, null, null, null);
		try {
			if (!c.moveToFirst())
				return null;
			DropboxFileCacheEntry entry = new DropboxFileCacheEntry();
			entry.id = c.getInt(0);
			entry.serverId = c.getInt(1);
			entry.parentId = c.getInt(2);
			entry.path = c.getString(3);
			entry.hash = c.getString(4);
			entry.isDir = c.getInt(5);
			entry.mtime = c.getInt(6);
			entry.size = c.getLong(7);
			entry.checktime = c.getInt(8);
			return entry;
		} finally {
			c.close();
		}
	}
}
