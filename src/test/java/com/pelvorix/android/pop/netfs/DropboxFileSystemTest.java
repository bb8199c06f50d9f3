/*
 * Drives a real DropboxFileSystem over HTTPS against the Dropbox API server, giving each test a
 * fresh config folder, a newly linked account and its own folder named with System.nanoTime. login
 * asks for the OAuth URL, opens it to approve the request token and trades that token for an
 * account name; upload and download wrap the stream calls. Some tests reach past the interface
 * into DropboxFileSystem's static token maps and conversion helpers, and cacheRules works on
 * DropboxFileSystemCache directly.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dropbox.client2.DropboxAPI.Entry;
import com.pelvorix.android.pop.netfs.DropboxFileSystemCache.DropboxFileCacheEntry;
import com.pelvorix.android.pop.netfs.NetFsException.ERROR_CODE;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Each job of DropboxFileSystem as the file manager calls it, against the Dropbox stand-in that
 * the README's test command starts, then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxFileSystemTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Used as both setConfigDir arguments in newFileSystem; cfg() reads Dropbox.cfg from here.
	 */
	private String config;
	private INetFileSystem fs;
	private String user;
	private String dir;

	@Before
	public void setUp() throws Exception {
		config = folder.newFolder().getPath();
		fs = newFileSystem(config);
		user = login();
		// A folder per test keeps tests that share the server's one account out of each other's
		// files.
		dir = "/test-" + System.nanoTime();
		// Asserted here, so a failed login or folder creation stops every test before its own
		// checks.
		assertTrue(fs.mkDirs(user, null, dir));
	}

	private static INetFileSystem newFileSystem(String config) {
		DropboxFileSystem fs = new DropboxFileSystem();
		fs.setConfigDir(config, config);
		return fs;
	}

	/** Asks for the login URL, approves it as the user's browser would, and returns the account name. */
	private String login() throws IOException {
		// Approval must come before getUserLoginName; unapprovedOrUnknownLoginTokenGivesNull shows
		// an unapproved token gives null.
		String token = approve(fs.getOAuthLoginUrl());
		return fs.getUserLoginName(token);
	}

	private static String approve(String url) throws IOException {
		new URL(url).openStream().close();
		return tokenOf(url);
	}

	private static String tokenOf(String url) {
		return url.replaceAll(".*oauth_token=([^&]*).*", "$1");
	}

	private void upload(String path, byte[] data) throws IOException {
		// range is the byte count about to be written; the tests read the file straight after
		// close(), relying on it to end the upload.
		OutputStream out = fs.getFileOutputStream(user, null, path, data.length);
		out.write(data);
		out.close();
	}

	private byte[] download(String path, long offset) throws IOException {
		try (InputStream in = fs.getFileInputStream(user, null, path, offset)) {
			return in.readAllBytes();
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private String cfg() throws IOException {
		return Files.readString(Path.of(config, "Dropbox.cfg"));
	}

	/** An account whose token the server does not know. */
	private static String refusedAccount() {
		String refused = "Refused" + System.nanoTime();
		// Both maps get the name, unlike the Nobody account in
		// listingAFileOrWithoutAValidTokenFails, which is in neither.
		DropboxFileSystem.tokenKeys.put(refused, "0000");
		DropboxFileSystem.tokenSecretes.put(refused, "0000");
		return refused;
	}

	private static void assertAuthFailed(INetFileSystem fs, String user) {
		// Listing "/" must throw, and with NETFS_ERROR_AUTH_FAILED rather than any other code.
		NetFsException e = assertThrows(NetFsException.class, () -> fs.listFiles(user, null, "/", false, null, null));
		assertEquals(ERROR_CODE.NETFS_ERROR_AUTH_FAILED, e.errorCode);
	}

	@Test
	public void linksAnAccount() throws Exception {
		// The name must be the server's display name, then an optional dash and one to three
		// digits; the message shows the name on failure.
		assertTrue(user, user.matches("Stand-in User-?\\d{1,3}"));
		// Dropbox.cfg holds a line per account that starts with its name and #####.
		assertTrue(cfg().contains(user + "#####"));
		assertNotNull(fs.listFiles(user, null, "/", false, null, null));
	}

	@Test
	public void unapprovedOrUnknownLoginTokenGivesNull() {
		assertNull(fs.getUserLoginName(tokenOf(fs.getOAuthLoginUrl())));
		assertNull(fs.getUserLoginName("unknown"));
	}

	@Test
	public void accountsPersistAndCanBeRemoved() throws Exception {
		// A restart: the static maps are empty, and a line that does not split in three is skipped.
		Files.writeString(Path.of(config, "Dropbox.cfg"), "broken#####line\r\n" + cfg());
		DropboxFileSystem.tokenKeys.clear();
		DropboxFileSystem.tokenSecretes.clear();
		DropboxFileSystem.dropboxApis.clear();
		INetFileSystem restarted = newFileSystem(config);
		// A call before the tokens are loaded must not leave a session without a token behind.
		restarted.deleteFile(user, null, dir + "/none");
		// Succeeding here shows the restarted instance found the token again in Dropbox.cfg, since
		// the static maps were cleared.
		assertTrue(restarted.listFiles(user, null, dir, false, null, null).isEmpty());

		restarted.delServer(user, null);
		// The cache names the server by the account with "@Dropbox" after it.
		assertEquals(0, DropboxFileSystemCache.instance().getServerId(user + "@Dropbox"));
		assertFalse(cfg().contains(user));
		assertAuthFailed(restarted, user);
		restarted.addServer(user, null);
		// Only the cache row is checked after addServer with a null token, not that listing works
		// again.
		assertNotEquals(0, DropboxFileSystemCache.instance().getServerId(user + "@Dropbox"));
	}

	@Test
	public void listsAFolder() throws Exception {
		upload(dir + "/a.txt", bytes("abc"));
		upload(dir + "/.hidden", bytes("h"));
		fs.mkDirs(user, null, dir + "/sub");

		Map<String, NetFileInfo> files = fs.listFiles(user, null, dir, true, null, null);
		// The seven-argument listFiles with a null contentpath must give the same keys.
		assertEquals(files.keySet(), fs.listFiles(user, null, dir, true, null, null, null).keySet());
		assertEquals(3, files.size());
		NetFileInfo a = files.get(dir + "/a.txt");
		assertEquals("a.txt", a.name);
		assertEquals(3, a.size);
		assertFalse(a.isDirectory || a.hidden);
		// lastModifiedTime is in milliseconds, so it must sit within a minute of now.
		assertTrue(Math.abs(a.lastModifiedTime - System.currentTimeMillis()) < 60_000);
		assertTrue(files.get(dir + "/.hidden").hidden);
		assertTrue(files.get(dir + "/sub").isDirectory);
	}

	@Test
	public void listingAFileOrWithoutAValidTokenFails() throws Exception {
		upload(dir + "/f", bytes("x"));
		assertNull(fs.listFiles(user, null, dir + "/f", false, null, null));
		assertAuthFailed(fs, "Nobody" + System.nanoTime());
		assertAuthFailed(fs, refusedAccount());
	}

	@Test
	public void asksAboutAPathFromTheCacheOrTheServer() throws Exception {
		String path = dir + "/f.txt";
		upload(path, bytes("hello"));
		// First pass: the cache stays in config, where the upload ran. Second pass: the first
		// setConfigDir argument is an empty folder, so the answers cannot come from cached rows.
		for (String cache : new String[] { config, folder.newFolder().getPath() }) {
			((DropboxFileSystem) fs).setConfigDir(cache, config);
			assertTrue(fs.exists(user, null, path));
			assertFalse(fs.isDir(user, null, path));
			assertTrue(fs.isDir(user, null, dir));
			assertEquals(5, fs.getFileLength(user, null, path));
			assertEquals("f.txt", fs.getFileInfo(user, null, path).name);
			// The root "/" must be reported as a folder too.
			assertTrue(fs.getFileInfo(user, null, "/").isDirectory);
		}
		assertFalse(fs.exists(user, null, dir + "/missing"));
		assertEquals(-1, fs.getFileLength(user, null, dir + "/missing"));
		assertNull(fs.getFileInfo(user, null, dir + "/missing"));
	}

	@Test
	public void createsFilesAndFolders() throws Exception {
		assertTrue(fs.createFile(user, null, dir + "/new.txt", false));
		// A new empty file downloads as one space character.
		assertArrayEquals(bytes(" "), download(dir + "/new.txt", 0));
		assertTrue(fs.createFile(user, null, dir + "/newdir", true));
		assertTrue(fs.mkDirs(user, null, dir + "/a/b"));
		Map<String, NetFileInfo> files = fs.listFiles(user, null, dir + "/a", true, null, null);
		assertTrue(files.get(dir + "/a/b").isDirectory);
		assertTrue(fs.isDir(user, null, dir + "/newdir"));
	}

	@Test
	public void uploadsAndDownloads() throws Exception {
		byte[] data = bytes("0123456789");
		upload(dir + "/up.bin", data);
		assertArrayEquals(data, download(dir + "/up.bin", 0));
		// Offset 7 of the ten bytes "0123456789" leaves "789".
		assertArrayEquals(bytes("789"), download(dir + "/up.bin", 7));
		try (InputStream in = fs.getFileInputStream(user, null, dir + "/up.bin")) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void aFailedUploadMakesCloseThrow() throws Exception {
		String refused = refusedAccount();
		// The stream is returned even for a refused account; the failure shows only when close()
		// throws.
		OutputStream out = fs.getFileOutputStream(refused, null, dir + "/no", 0);
		assertThrows(IOException.class, out::close);
		assertFalse(fs.createFile(refused, null, dir + "/no", false));
	}

	@Test
	public void copiesFiles() throws Exception {
		upload(dir + "/src", bytes("copy me"));
		assertTrue(fs.copyFile(user, null, dir + "/src", dir + "/dst"));
		assertArrayEquals(bytes("copy me"), download(dir + "/dst", 0));
		assertTrue(fs.exists(user, null, dir + "/src"));
		assertFalse(fs.copyFile(user, null, dir + "/missing", dir + "/dst2"));
	}

	@Test
	public void movesAndRenamesFiles() throws Exception {
		upload(dir + "/old", bytes("m"));
		assertTrue(fs.renameFile(user, null, dir + "/old", dir + "/renamed"));
		assertFalse(fs.exists(user, null, dir + "/old"));
		// The new parent folder is not cached.
		assertTrue(fs.moveFile(user, null, dir + "/renamed", dir + "/elsewhere/moved"));
		assertFalse(fs.exists(user, null, dir + "/renamed"));
		assertArrayEquals(bytes("m"), download(dir + "/elsewhere/moved", 0));
		// The source was already moved away, so moving it again gives false.
		assertFalse(fs.moveFile(user, null, dir + "/renamed", dir + "/again"));
		// A moved folder's cached children go with it.
		fs.listFiles(user, null, dir + "/elsewhere", false, null, null);
		assertTrue(fs.renameFile(user, null, dir + "/elsewhere", dir + "/there"));
		assertFalse(fs.exists(user, null, dir + "/elsewhere/moved"));
	}

	@Test
	public void deletesFiles() throws Exception {
		upload(dir + "/gone", bytes("g"));
		assertTrue(fs.deleteFile(user, null, dir + "/gone"));
		assertFalse(fs.exists(user, null, dir + "/gone"));
		assertFalse(fs.deleteFile(user, null, dir + "/gone"));
	}

	@Test
	public void freeSpaceIsQuotaLessUsage() throws Exception {
		long before = fs.getLeftSpaceSize(user, null, null);
		upload(dir + "/ten", bytes("0123456789"));
		// The server counts usage as the sum of file sizes, so ten bytes lower the free space by
		// exactly 10.
		assertEquals(before - 10, fs.getLeftSpaceSize(user, null, null));
	}

	@Test
	public void sizesOver2GiBKeepTheirValue() {
		Entry entry = new Entry();
		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so any int along the way from
		// Entry.bytes to NetFileInfo.size would change it.
		entry.bytes = 3_000_000_000L;
		entry.path = "/big";
		assertEquals(3_000_000_000L, ((DropboxFileSystem) fs).convertToFileInfo(DropboxFileSystem.convertToCacheEntry(entry)).size);
	}

	@Test
	public void datesParseRightOnTwoThreadsAtOnce() throws Exception {
		Thread[] threads = new Thread[2];
		boolean[] wrong = new boolean[threads.length];
		for (int t = 0; t < threads.length; t++) {
			int day = t + 1;
			threads[t] = new Thread(() -> {
				Entry entry = new Entry();
				// Thread 1 parses the Saturday string and thread 2 the Sunday after, each 2000
				// times.
				entry.modified = (day == 1 ? "Sat" : "Sun") + ", 0" + day + " Jan 2000 10:00:00 +0000";
				try {
					for (int i = 0; i < 2000; i++)
						wrong[day - 1] |= DropboxFileSystem.convertToCacheEntry(entry).mtime != 946720800 + 86400 * (day - 1);
				} catch (RuntimeException e) {
					wrong[day - 1] = true;
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertFalse(wrong[0] || wrong[1]);
	}

	@Test
	public void cacheRules() {
		DropboxFileSystemCache cache = DropboxFileSystemCache.instance();
		cache.addServer("rules");
		int server = cache.getServerId("rules");
		// "/a/" is stored as "/a", so both forms find the same id below.
		cache.updateFiles(server, 1, entries("/a/", "/b", "/bc"));
		int a = cache.getPathId(server, "/a");
		assertEquals(a, cache.getPathId(server, "/a/"));
		cache.updateFiles(server, a, entries("/a/x"));

		// addFile replaces the row of the same path.
		DropboxFileCacheEntry b = cache.getFile(server, "/b");
		b.size = 7;
		cache.addFile(b);
		// Asking for "/b/" finds the "/b" row, and its id stays the same after addFile.
		assertEquals(7, cache.getFile(server, "/b/").size);
		assertEquals(b.id, cache.getPathId(server, "/b"));

		// updateFiles leaves exactly the listed children, and a folder goes with all under it.
		cache.updateFiles(server, 1, entries("/b", "/bc", "/e"));
		assertEquals(0, cache.getPathId(server, "/a"));
		assertEquals(0, cache.getPathId(server, "/a/x"));
		assertNotNull(cache.getFile(server, "/e"));
		// /b/y/z is listed as a direct child of /b here, yet deleteFile still removes it, as the
		// delete works by path range, not by parent id.
		cache.updateFiles(server, b.id, entries("/b/y", "/b/y/z"));
		cache.deleteFile(server, "/b/");
		assertEquals(0, cache.getPathId(server, "/b/y/z"));
		assertEquals(0, cache.getPathId(server, "/b"));
		// /bc survives deleting /b because "/bc" sorts after "/b0".
		assertNotNull(cache.getFile(server, "/bc"));
	}

	private static Map<String, DropboxFileCacheEntry> entries(String... paths) {
		Map<String, DropboxFileCacheEntry> map = new HashMap<String, DropboxFileCacheEntry>();
		for (String path : paths) {
			// Only path is set; updateFiles fills serverId and parentId, and the rest keep Java's
			// defaults.
			DropboxFileCacheEntry entry = new DropboxFileCacheEntry();
			entry.path = path;
			map.put(path, entry);
		}
		return map;
	}
}
