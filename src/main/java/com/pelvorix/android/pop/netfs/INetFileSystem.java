/*
 * Declares the calls a file manager makes on a remote store: linking and unlinking accounts,
 * listing folders, streaming file contents, and file operations that answer with a boolean. Among
 * the operations, only listFiles, register, getThumbnail and the three-argument getFileInputStream
 * declare checked exceptions; the rest declare none.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A network file system as the file manager calls it: accounts are linked and named by the
 * implementation, and every call names the account by username.
 */
public interface INetFileSystem {

	boolean addServer(String server, String token);

	void delServer(String server, String token);

	/**
	 * The tests read the map by full path, such as dir + "/a.txt", and pass null for the callback
	 * and refresh data.
	 */
	Map<String, NetFileInfo> listFiles(String username, String password, String path, boolean forceReload, INetRefreshCallback callback, HashMap<String, Object> refreshData) throws NetFsException;

	Map<String, NetFileInfo> listFiles(String username, String password, String path, boolean forceReload, INetRefreshCallback callback, HashMap<String, Object> refreshData, String contentpath) throws NetFsException;

	int register(String username, String password, Object[] oparams) throws NetFsException;

	String getLastErrorString(String serverName);

	InputStream getThumbnail(String username, String password, String path) throws NetFsException;

	void setPrivateContent(String username, String password, Object content);

	String getOAuthLoginUrl();

	String getUserLoginName(String userIdentification);

	boolean getRegisterPrepareInfo(Object[] params);

	boolean createFile(String username, String password, String path, boolean is_dir);

	boolean exists(String username, String password, String path);

	boolean deleteFile(String username, String password, String path);

	boolean renameFile(String username, String password, String oldname, String newname);

	boolean copyFile(String username, String password, String oldname, String newname);

	boolean moveFile(String username, String password, String oldname, String newname);

	NetFileInfo getFileInfo(String username, String password, String path);

	/**
	 * The Dropbox tests expect -1 for a missing path.
	 */
	long getFileLength(String username, String password, String path);

	InputStream getFileInputStream(String username, String password, String path) throws Exception;

	/**
	 * The tests expect the stream to start offset bytes in: offset 7 of "0123456789" reads "789".
	 */
	InputStream getFileInputStream(String username, String password, String path, long offset);

	/**
	 * The tests pass the byte count they then write as range.
	 */
	OutputStream getFileOutputStream(String username, String password, String path, long range);

	boolean mkDirs(String username, String password, String path);

	boolean isDir(String username, String password, String path);

	boolean registerAccount(String username, String password, String firstname, String lastname);

	long getLeftSpaceSize(String username, String password, String param);

	boolean isPagingSupported();
}
