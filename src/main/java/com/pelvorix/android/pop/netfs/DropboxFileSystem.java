/*
 * Maps the network file system interface onto a Dropbox account through the Dropbox client
 * library, keeping a local metadata cache of paths per account. An account is linked in two steps:
 * getOAuthLoginUrl starts a web authorization and parks the pending session, then getUserLoginName
 * finishes it, names the account and stores its access token pair in the config file. Static maps
 * shared by all instances hold the token pairs and one API client per account name, and most
 * operations first reach the client through getDropboxApi. Reads look in DropboxFileSystemCache
 * before asking the service, and writes update that cache after the remote call succeeds. Uploads
 * run on a background thread fed through a pipe from the stream handed to the caller.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;
import com.dropbox.client2.session.WebAuthSession.WebAuthInfo;
import com.pelvorix.android.pop.netfs.DropboxFileSystemCache.DropboxFileCacheEntry;
import com.pelvorix.android.pop.netfs.NetFsException.ERROR_CODE;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DropboxFileSystem implements INetFileSystem {
	
	/**
	 * Pairs the unauthorized web session with its auth info between the URL step and the token
	 * step, so the same session can later swap its request token for an access token.
	 */
	class LoginSession
	{
		WebAuthSession webAuthSession;
		WebAuthSession.WebAuthInfo webAuthInfo;		
		LoginSession(WebAuthSession webAuthSession, WebAuthSession.WebAuthInfo webAuthInfo )
		{
			this.webAuthSession = webAuthSession;
			this.webAuthInfo = webAuthInfo;
		}
	}
	
	public static final String	TAG				= DropboxFileSystem.class.getSimpleName();
	final static private String CALLBACK_URL = "http://localhost";
	public final static String ES_CONSUMER_KEY = "YOUR_DROPBOX_APP_KEY";  
    public final static String ES_SECRETE_KEY = "YOUR_DROPBOX_APP_SECRET"; 
    
	/**
	 * Access token keys by account name; tokenSecretes below holds the matching secrets under the
	 * same names, and saveTokens writes the two together.
	 */
	public static HashMap<String , String> tokenKeys = new HashMap<String , String>();
	public static HashMap<String , String> tokenSecretes = new HashMap<String, String>();
	/**
	 * Pending logins keyed by request token key, each removed once getUserLoginName consumes it.
	 */
	public static HashMap<String , LoginSession> loginSessions = new HashMap<String, LoginSession>();
	/**
	 * API clients by account name, filled by getDropboxApi only for accounts that have a stored
	 * token.
	 */
	public static HashMap<String , DropboxAPI> dropboxApis = new HashMap<String, DropboxAPI>();
	private final static String CONFIG_FILE = "Dropbox.cfg";
	/**
	 * Separates account, key and secret on each line of CONFIG_FILE.
	 */
	private final static String CONFIG_SPLIT = "#####";
	
	private String privateStorePath = null;
	private String lastErrorString = null;
	
    private String removeLastChar(String path) {
        if(path.endsWith("/") && !path.equals("/"))
            path = path.substring(0, path.length()-1);
        return path;
    }
    /**
     * Sets the folder for the token file and the cache path; loadTokens and saveTokens build their
     * file path from pstorage, so this must run before either.
     */
    public void setConfigDir(String config_dir, String pstorage) {
    	privateStorePath  = pstorage;
        DropboxFileSystemCache.setPath(config_dir);
    }
    
	@Override
	public boolean addServer(String server, String token) {
		// The cache names servers as account plus the suffix "@Dropbox", as getServerId and
		// delServer also do.
		DropboxFileSystemCache.instance().addServer(server+ "@Dropbox");
		return true;
	}
	
	@Override
	public void delServer(String server, String token) {
		// Tokens are loaded first because saveTokens below rewrites the whole file from tokenKeys;
		// with empty maps every other account would be lost.
		if ( tokenKeys.size() == 0 ) {
			loadTokens();
		}
		
		synchronized(tokenKeys)
		{
			tokenKeys.remove( server );
		}
		
		synchronized(tokenSecretes)
		{
			tokenSecretes.remove( server );
		}
		
          DropboxFileSystemCache.instance().delServer(server + "@Dropbox");
          dropboxApis.remove( server );
          saveTokens();
	}

    /**
     * Looks up the cache id for an account and registers the account on the spot when the lookup
     * returns 0, so callers get a usable id on first contact.
     */
    private int getServerId(String server) {
        String hostname = server + "@Dropbox";
        int serverid = DropboxFileSystemCache.instance().getServerId(hostname);
        if (serverid == 0) {
            DropboxFileSystemCache.instance().addServer(hostname);
            serverid = DropboxFileSystemCache.instance().getServerId(hostname);
        }
        return serverid;
    }

    /**
     * Returns null either when no server id is found or when the cache holds nothing for this
     * path.
     */
    private DropboxFileCacheEntry getCacheEntry(String username, String path) {
        int serverid = getServerId(username);
        DropboxFileCacheEntry entry;
        if(serverid == 0)
            entry = null;
        else {
            int pathid = DropboxFileSystemCache.instance().getPathId(serverid, path);
            entry = DropboxFileSystemCache.instance().getFile(serverid, pathid);
        }
        return entry;
    }
    
    /**
     * The cache keeps mtime in seconds and the result carries milliseconds, so 1000 becomes
     * 1000000. Every entry is reported readable and writable, and a name starting with a dot makes
     * it hidden.
     */
    public NetFileInfo convertToFileInfo(DropboxFileCacheEntry entry)
    {
    	NetFileInfo info = null;
    	if(entry == null)
    		return null;
    	info = new NetFileInfo();
    	info.path = entry.path;
    	info.name = getPathName(entry.path);
    	info.lastModifiedTime = entry.mtime;
    	info.lastModifiedTime *= 1000;
    	info.readable = true;
    	info.writable = true;
    	info.hidden = info.name != null && info.name.startsWith(".");
    	info.isDirectory = entry.isDir == 1;
    	info.size = entry.size;
    	info.folder_type = 0;
    	return info;
    }
    
	/**
	 * Locale.US makes English day and month names parse whatever the device locale. kk is the hour
	 * of day in the range 1-24. SimpleDateFormat is not thread-safe, so parses take turns.
	 */
	final private static DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
	
	/**
	 * Returns null when the service's date string does not parse.
	 */
	private static Date getModifiedTime(String modifiedTime)
	{
		Date d = null;
		try {
			synchronized(dateFormat) {
				d = dateFormat.parse(modifiedTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return d;
	}

    public static DropboxFileCacheEntry convertToCacheEntry(Entry obj) {
        DropboxFileCacheEntry entry = new DropboxFileCacheEntry();
        entry.hash = obj.hash;
        entry.isDir = obj.isDir?1:0;
        // A missing modified date gives -1 ms, which integer division turns into 0 seconds.
        entry.mtime = (int)((obj.modified!=null?getModifiedTime(obj.modified).getTime():-1L)/1000);
        entry.path = obj.path;
        entry.size = obj.bytes;
        // An empty or missing path is taken as the root.
        if (entry.path == null || entry.path.length() == 0)
            entry.path = "/";
        return entry;
    }

    /**
     * Keeps the trailing slash of the parent: "/a/b/" is trimmed to "/a/b", the last slash is at
     * index 2, and "/a/" comes back; "/a" gives "/", while the root or a path without a slash
     * gives null.
     */
    private String getParentPath(String path) {
        if(path.equals("/"))
            return null;
        if(path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int idx = path.lastIndexOf('/');
        if(idx >= 0)
            return path.substring(0, idx + 1);
        else
            return null;
    }

    /**
     * Returns the last segment without a trailing slash, so "/a/b/" gives "b"; the root or a path
     * without a slash gives null.
     */
    private String getPathName(String path) {
        if(path.equals("/"))
            return null;
        path = removeLastChar(path);
        int idx = path.lastIndexOf('/');
        if(idx >= 0)
            return path.substring(idx + 1);
        else
            return null;
    }
	
	// returns null if the path is not a directory or listing fails; throws on an invalid access token
	private HashMap<String, DropboxFileCacheEntry> listFilesInternal(String username, String password, String path ) throws NetFsException
	{
		return listFilesInternal( username, password, path, null );
	}	

	/**
	 * Fetches the directory with its contents, makes sure the directory itself has a cache row,
	 * then replaces the cached children of that row with the fresh listing.
	 */
	private HashMap<String, DropboxFileCacheEntry> listFilesInternal(String username, String password, String path, String hash ) throws NetFsException
	{
        int serverid = getServerId(username);
        DropboxFileCacheEntry dirCacheEntry = getCacheEntry(username, path);		

		Entry o = null;
		try {
			DropboxAPI api = getDropboxApi(username, password);
			// The true argument asks the service to include the directory's children in
			// o.contents.
			o = api.metadata(path, 0, "", true, null );
			
			if ( ! o.isDir)
				return null;
		} catch ( DropboxUnlinkedException e )
		{
			e.printStackTrace();
		    // An unlinked session becomes an auth failure the caller can act on, while every other
		    // error only gives a null listing.
		    throw new NetFsException( "Access token error", ERROR_CODE.NETFS_ERROR_AUTH_FAILED );
		}
		catch (Exception e) {
			e.printStackTrace();
		    return null;
		} 		
		
		List<Entry> files = o.contents;
		if ( dirCacheEntry == null ) {
            DropboxFileCacheEntry cache_entry = convertToCacheEntry(o);
            cache_entry.checktime = (int)(new Date().getTime()/1000);
            cache_entry.serverId = serverid;
            // The requested path is stored instead of the one the service returned, so later cache
            // lookups by the same string find this row.
            cache_entry.path = path;
            if ("/".equals(path))
                cache_entry.parentId = 0;
            else
                cache_entry.parentId = DropboxFileSystemCache.instance().getPathId(serverid, getParentPath(path));
            DropboxFileSystemCache.instance().addFile(cache_entry);
            // Read back after adding so that dirCacheEntry carries the id the cache assigned,
            // which updateFiles needs.
            dirCacheEntry = DropboxFileSystemCache.instance().getFile(serverid, path);
        }

		HashMap<String, DropboxFileCacheEntry> new_entries = new HashMap<String, DropboxFileCacheEntry>();
		for ( int i = 0; i < files.size(); i ++ )
		{
			Entry e = files.get(i);
			if ( e == null )
				continue;
			DropboxFileCacheEntry cache_e = convertToCacheEntry(e);
			// Keys are the paths as the service returns them, not names relative to the directory.
			new_entries.put(e.path, cache_e);
		}
        if (dirCacheEntry != null)
            DropboxFileSystemCache.instance().updateFiles(serverid, dirCacheEntry.id, new_entries);
		return new_entries;		
	}	
	
	@Override
	 public Map<String, NetFileInfo> listFiles(String username, String password, String path, boolean forceReload, INetRefreshCallback callback, HashMap<String, Object> refreshData) throws NetFsException
	 {
	    return listFiles( username, password, path, forceReload, callback, refreshData, null );
	 
	 }	

    /**
     * Returns null when rawpath is null or when listFilesInternal fails, and otherwise a map from
     * path to file info. forceReload, callback, refreshData and contentpath take no part here.
     */
    @Override
    public Map<String, NetFileInfo> listFiles(String username, String password, String rawpath, boolean forceReload, INetRefreshCallback callback, HashMap<String, Object> refreshData, String contentpath) throws NetFsException {
        // Tokens are loaded lazily on first use, so that getDropboxApi can find a token for this
        // account.
        if ( tokenSecretes.size() == 0 ) {
            loadTokens();
        }
        HashMap<String, NetFileInfo> listfiles = null;
        if (rawpath != null) {
            Map<String, DropboxFileCacheEntry> new_entries = listFilesInternal(username, password, rawpath);
            if (new_entries != null) {
                listfiles = new HashMap<String, NetFileInfo>();
                Iterator<String> itor = new_entries.keySet().iterator();
                while (itor.hasNext()) {
                    String key = itor.next();
                    DropboxFileCacheEntry entry = new_entries.get(key);
                    NetFileInfo info = convertToFileInfo(entry);
                    if(info != null)
                        listfiles.put(key, info);
                }
            }
        }
        return listfiles;
    }

	@Override
	public int register(String username, String password, Object[] oparams) throws NetFsException
	{
        return 100;
	}

    @Override
    public String getLastErrorString(String serverName) {
        return lastErrorString;
    }

    @Override
    public InputStream getThumbnail(String username, String password, String path) throws NetFsException {
        return null;
    }

    @Override
    public void setPrivateContent(String username, String password, Object content) {
    }


    /**
     * Starts a login with the app key pair and returns the authorization page address, or null
     * when the service cannot be reached. The pending session is kept until getUserLoginName
     * claims it.
     */
    @Override
	public String getOAuthLoginUrl() {
    	AppKeyPair appKeyPair = new AppKeyPair(ES_CONSUMER_KEY, ES_SECRETE_KEY);
		WebAuthSession session = new WebAuthSession(appKeyPair, Session.AccessType.DROPBOX);
	
    	String url = null;
    	try {
    		// Make the user log in and authorize use. This will call
    		// the callback url once the user authorizes it.
			WebAuthInfo sInfo = session.getAuthInfo(CALLBACK_URL);
			LoginSession loginSession = new LoginSession(session, sInfo);
			// The request token key is the handle the caller later passes to getUserLoginName.
			loginSessions.put(sInfo.requestTokenPair.key, loginSession);
			url = sInfo.url;
		} catch (DropboxException e) {
			e.printStackTrace();
		}	
    	
    	return url;
	}
	
	@Override
	public String getUserLoginName(String userIdentification) {
		String userName = null;
		// The pending session is removed up front, so a handle can be used only once, even when
		// the exchange below fails.
		LoginSession loginSession = loginSessions.remove(userIdentification);
		if ( loginSession == null ) {
			return userName;
		}

			try {
				// Exchanges the authorized request token for an access token pair held in the
				// session.
				loginSession.webAuthSession.retrieveWebAccessToken( loginSession.webAuthInfo.requestTokenPair );	
		        AccessTokenPair tokens = loginSession.webAuthSession.getAccessTokenPair();
		        
		        DropboxAPI mApi = new DropboxAPI(loginSession.webAuthSession);
		        Account account = mApi.accountInfo();
		        
		        userName = account.displayName;
		        
		        Random rnd = new Random();
		        // nextInt can be negative, so the suffix ranges from -999 to 999; a display name
		        // "Ann" might become "Ann417" or "Ann-52".
		        int suffix = rnd.nextInt() % 1000;
		        
		        if ( userName == null || userName.length() == 0 )
		        {
		        	userName = "Dropbox";
		        }
		        
		        userName = userName + suffix; 
		        
		        synchronized(tokenKeys)
				{
		        	// Loading happens under the lock and before the put, so the new account is
		        	// merged into the stored ones.
		        	if ( tokenKeys.size() == 0 ) {
		    			loadTokens();
		    		}
			        tokenKeys.put( userName, tokens.key );
				}
				
				synchronized(tokenSecretes)
				{
					tokenSecretes.put(userName, tokens.secret );
				}
				
				saveTokens();
				// Drops any cached client under this name so the next getDropboxApi builds one
				// from the new token.
				dropboxApis.remove(userName);
				
			} catch (DropboxException e ) {
				e.printStackTrace();
				userName = null;
			}

		
		return userName;
	}		
	
	
	@Override
	public boolean getRegisterPrepareInfo(Object[] params) {

		return false;
	}

	/**
	 * Parses the token file into fresh maps and installs them in place of the current ones, then
	 * builds and caches a client for each account. A missing file gives empty maps and still
	 * returns true, while a read error returns false.
	 */
	private boolean loadTokens() {
		
		HashMap<String, String> tempTokenKeys = new HashMap<String, String>();
		HashMap<String, String> tempTokenSecretes = new HashMap<String, String>();
		ArrayList<String> accounts = new ArrayList<String>();
		
		try {
			File cfgFile = new File( privateStorePath + "/" + CONFIG_FILE );
			if ( cfgFile.exists() ) {
				FileInputStream fstream = new FileInputStream(cfgFile);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                	String args[] = strLine.split( CONFIG_SPLIT );
                	// Lines that do not split into exactly three fields are skipped.
                	if ( args.length != 3 ) {
                		continue;
                	}
                	
                	accounts.add(args[0]);
                	tempTokenKeys.put(args[0], args[1]);
                	tempTokenSecretes.put(args[0], args[2]);
                }
                in.close();				
			}
			
			synchronized(tokenKeys)
			{
				tokenKeys = tempTokenKeys;
			}
			
			synchronized(tokenSecretes)
			{
				tokenSecretes = tempTokenSecretes;
			}
			
			for ( int i = 0; i < accounts.size(); i ++ ) {
				// The null password is passed through, since getDropboxApi builds the client from
				// the stored token and does not read the password.
				getDropboxApi(accounts.get(i), null);
			}
				
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * Rewrites the whole token file from tokenKeys, taking each account's secret from
	 * tokenSecretes. Returns true on success and false on any write error.
	 */
	private boolean saveTokens()
	{
		synchronized(tokenKeys)
		{
			File cfgFile = new File( privateStorePath + "/" + CONFIG_FILE );
			cfgFile.delete();
			
			try {
				FileWriter fstream = new FileWriter( cfgFile );
				BufferedWriter out = new BufferedWriter(fstream);
			
				Set<Map.Entry<String, String>> entries = tokenKeys.entrySet();
				Iterator<Map.Entry<String, String>> itr = entries.iterator();
				while ( itr.hasNext() )
				{
					Map.Entry<String, String> entry = itr.next();
					String account = entry.getKey();
					String key = entry.getValue();
					String secrete = tokenSecretes.get(account);
					// Each account gives one line of the form account, separator, key, separator,
					// secret, which is the layout loadTokens splits back apart.
					String oneLine = account + CONFIG_SPLIT + key + CONFIG_SPLIT + secrete + "\r\n";
					out.write( oneLine );
				}
				
				out.flush();
				out.close();
				
				return true;

				} catch (Exception e) {
			}
			
			return false;
		}
	}	
	
	/**
	 * Returns the cached client for the account or builds a new one from its stored token; it
	 * returns a client even when no token is known.
	 */
	private DropboxAPI getDropboxApi(String username, String password ) {
		DropboxAPI mApi = dropboxApis.get(username);
		if ( mApi == null ) {
			AppKeyPair appKeyPair = new AppKeyPair(ES_CONSUMER_KEY, ES_SECRETE_KEY);

			WebAuthSession session;
			String key = tokenKeys.get(username);
			if ( key != null ) {
				String secrete = tokenSecretes.get(username);
				AccessTokenPair accessToken = new AccessTokenPair(key
						, secrete);
				// The token pair makes the session authenticated from the start, with no browser
				// step.
				session = new WebAuthSession(appKeyPair, Session.AccessType.DROPBOX, accessToken );				
			} else {
				// With no stored token the session is unauthenticated and is not cached, so a call
				// after the tokens are loaded builds one from its token.
				session = new WebAuthSession(appKeyPair, Session.AccessType.DROPBOX);				
				Log.e(TAG, "getDropboxApi has no corresponding access token.");
			}

			mApi = new DropboxAPI(session);
			
			if ( key != null ) {
				synchronized(dropboxApis)
				{
					dropboxApis.put( username, mApi );
				}
			}
		}
		return mApi;
	}


    @Override
    public boolean createFile(String username, String passwd, String path, boolean is_dir) {
        DropboxAPI api = getDropboxApi(username,passwd);
        if(api == null)
            return false;
        Entry e = null;
        if(!is_dir) {
            OutputStream out = null;
            try {
                out = getFileOutputStream(username, passwd, path, 1);
                out.write(' ');
            } catch (Exception e1) {
                return false;
            } finally {
            	if ( out != null ) {
	            	try {
	            		out.close();
	            	} catch (Exception e1) {
	            		// A failure to close the stream, which ends the upload, also counts as
	            		// failure.
	            		return false;
	            	}
            	}
            }
            return true;
        }
        else {
            try {
                // A failed call leaves e null, which the check below turns into false.
                e = api.createFolder(path);
            }
            catch (DropboxException e1) {
                e1.printStackTrace();
            }
            if(e == null)
                return false;
            DropboxFileCacheEntry cache = new DropboxFileCacheEntry();
            cache.serverId = getServerId(username);
            cache.parentId = DropboxFileSystemCache.instance().getPathId(cache.serverId, getParentPath(path));
            cache.path = path;
            cache.isDir = is_dir ? 1 : 0;
            cache.mtime = (int)(System.currentTimeMillis() / 1000);
            DropboxFileSystemCache.instance().addFile(cache);
        }
        return true;
    }

    /**
     * Fetches metadata for one path without its children. An entry the service marks as deleted is
     * dropped from the cache and reported as null, just like a lookup failure.
     */
    private Entry getMetadata(String username, String passwd, String path) {
        DropboxAPI api = getDropboxApi(username, passwd);
        Entry e = null;
        if (api == null)
            return null;
        try {
            e = api.metadata(path, 0, "", false, null);
        } catch (DropboxException e1) {
            e1.printStackTrace();
            return null;
        }
        if(e != null && e.isDeleted) {
        	int serverid = getServerId( username );
        	DropboxFileSystemCache.instance().deleteFile(serverid, path);
            e = null;
        }
        return e;
    }

    /**
     * The root always exists, and a cached path is trusted without a network call. Otherwise the
     * service decides.
     */
    @Override
    public boolean exists(String username, String passwd, String path) {
        if (path.equals("/"))
            return true;
        DropboxFileCacheEntry cache = getCacheEntry(username, path);
        if(cache  == null) {
            Entry e = getMetadata(username, passwd, path);
            if(e == null || e.isDeleted) {
            	if ( e != null && e.isDeleted) {
            		int serverid = getServerId( username );
            		DropboxFileSystemCache.instance().deleteFile(serverid, path);
            	}
                return false;
            }
        }
        return true;
    }

    /**
     * The cache row is removed only after the remote delete succeeds.
     */
    @Override
    public boolean deleteFile(String username, String passwd, String path) {
        DropboxAPI api = getDropboxApi(username, passwd);
        if (api == null)
            return false;
        try {
            api.delete(path);
        } catch (DropboxException e1) {
            e1.printStackTrace();
            return false;
        }
        int serverid = getServerId(username);
        DropboxFileSystemCache.instance().deleteFile(serverid, path);
        return true;
    }

    @Override
    public boolean renameFile(String username, String passwd, String oldname, String newname) {
        return moveFile(username, passwd, oldname, newname);
    }

    /**
     * After the remote copy, the cached entry for the old path is given the new parent id and path
     * and added again.
     */
    @Override
    public boolean copyFile(String username, String passwd, String oldname, String newname) {
        DropboxAPI api = getDropboxApi(username, passwd);
        if (api == null)
            return false;
        try {
            api.copy(oldname, newname);
        } catch (DropboxException e1) {
            e1.printStackTrace();
            return false;
        }
        int serverId = getServerId(username);
        DropboxFileCacheEntry oldentry = DropboxFileSystemCache.instance().getFile(serverId, oldname);
        if (oldentry != null) {
            oldentry.parentId  = DropboxFileSystemCache.instance().getPathId(serverId, getParentPath(newname));
            oldentry.path = newname;
            DropboxFileSystemCache.instance().addFile(oldentry);
        }
        return true;
    }

    @Override
    public boolean moveFile(String username, String passwd, String oldname, String newname) {
        DropboxAPI api = getDropboxApi(username, passwd);
        if (api == null)
            return false;
        try {
            api.move(oldname, newname);
        } catch (DropboxException e1) {
            e1.printStackTrace();
            return false;
        }
        DropboxFileSystemCache cache = DropboxFileSystemCache.instance();
        int serverId = getServerId(username);
        DropboxFileCacheEntry oldentry = cache.getFile(serverId, oldname);
        int newparentId = cache.getPathId(serverId, getParentPath(newname));
        // The entry moves whether or not the new parent directory is cached (id 0 when not), and
        // what is cached under the old path is dropped.
        if(oldentry != null) {
            oldentry.parentId  = newparentId;
            oldentry.path = newname;
            cache.updateFile(oldentry);
        }
        cache.deleteFile(serverId, oldname);
        return true;
    }

    @Override
    public NetFileInfo getFileInfo(String usr, String pass, String path) {
        DropboxFileCacheEntry cache = getCacheEntry(usr, path);
        if(cache == null) {
            Entry e = getMetadata(usr, pass, path);
            if(e == null)
                return null;
            cache = convertToCacheEntry(e);
        }
        return convertToFileInfo(cache);
    }
    
	/**
	 * Returns -1 when the path is unknown or when it is an uncached directory, and a cached
	 * directory gives its stored size.
	 */
	@Override
	public long getFileLength(String username, String password, String path) {
        long length = -1;
        DropboxFileCacheEntry cache = getCacheEntry(username, path);
        if (cache != null)
            length = cache.size;
        else {
            Entry e = getMetadata(username, password, path);
            if (e != null && !e.isDir)
                length = e.bytes;
        }
        return length;
    }
	
	@Override
	public InputStream getFileInputStream(String username, String password,
			String path) throws DropboxException {
		
		return getFileInputStream(username, password, path, 0 );
	}	

	@Override
	public InputStream getFileInputStream(String username, String password,
			String path, long offset) {

		DropboxAPI.DropboxInputStream is = null;
		if ( tokenSecretes.size() == 0 ) {
			loadTokens();
		}
		// With no stored token this client is unauthenticated, and the download fails and yields
		// null.
		DropboxAPI mApi = getDropboxApi(username, password );
		if ( mApi != null ) {
			try {
				is = mApi.getFileStream( path, null );
				// The offset is applied by skipping bytes from the start of the download, not by a
				// ranged request. skip may skip fewer bytes than asked, so it repeats until the
				// offset or the end is reached. Failures yield null.
				while ( offset > 0 ) {
					long skipped = is.skip(offset);
					if ( skipped <= 0 )
						break;
					offset -= skipped;
				}
			} catch (DropboxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		return is;
	}	
	
	
	/**
	 * Runs on the upload thread, streaming the pipe to the service with the declared length. It
	 * reports the outcome to the output stream through setResult, then records the file in the
	 * cache, where a cache error leaves the upload counted as successful.
	 */
	private boolean dropboxUploadFile(DropboxAPI api, String path,
			InputStream in, Long size, UploadOutputStream uos, int serverid) {
		try {
			// Overwrites any existing file at this path instead of writing under a new name.
			api.putFileOverwrite(path, in, size, null);
			uos.setResult(true);
            DropboxFileCacheEntry cache = new DropboxFileCacheEntry();
            cache.serverId = serverid;
            try {
                cache.parentId = DropboxFileSystemCache.instance().getPathId(cache.serverId, getParentPath(path));
                cache.path = path;
                cache.size = size;
                cache.mtime = (int)(System.currentTimeMillis() / 1000);
                DropboxFileSystemCache.instance().addFile(cache);
            } catch (Exception e) {
            }
		} catch (Exception e) {
			e.printStackTrace();
			try {
				uos.setResult(false);
				// Closing the read end on failure releases the pipe.
				in.close();
			} catch (Exception e1) {
			}
			return false;

		}

		return true;
	}
	
	@Override
	public OutputStream getFileOutputStream(String username, String password, String path, long range) {
		DropboxAPI api = getDropboxApi(username, password);
		if (api == null)
			return null;
		int serverid = getServerId(username);
		final UploadOutputStream out = new UploadOutputStream();

		final PipedInputStream in = new PipedInputStream();
		try {
			in.connect(out);
		} catch (IOException e) {
			Log.e(TAG, "Can't create pipe stream");
			return null;
		}
        getParentPath(path);
        getPathName(path);
        // upload runs in the background, reading what is written to the returned stream
        Thread t = new Thread() {
            public void run() {
                dropboxUploadFile(api, path, in, range, out, serverid);
			}
		};

		// The stream receives its thread and read end before the thread starts.
		out.setTask(t, in);
		t.start();

		return out;
	}	
	
	@Override
	public boolean mkDirs(String username, String password, String path) {
        return createFile(username, password, path, true);
	}

    @Override
    public boolean isDir(String username, String password, String path) {
        DropboxFileCacheEntry cache = getCacheEntry(username, path);
        if(cache != null) {
            return cache.isDir == 1;
        } else {
            Entry e = getMetadata(username, password, path);
            if(e != null )
                return e.isDir;
        }
        return false;
    }
	@Override
	public boolean registerAccount(String username, String password,
			String firstname, String lastname) {
		return false;
		
	}

	@Override
	public long getLeftSpaceSize(String username, String password, String param)
	{		
		try {
			DropboxAPI api = getDropboxApi(username, password );
			if ( api == null ) {
				return 0;
			}
			
			Account account = api.accountInfo();
			if ( account != null ) {
				// Free space is the total quota minus the normal and the shared usage, so a quota
				// of 2000 with 1200 normal and 300 shared leaves 500.
				return account.quota - account.quotaNormal - account.quotaShared;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return -1;	
	}

    @Override
    public boolean isPagingSupported() {
        return false;
    }

}
