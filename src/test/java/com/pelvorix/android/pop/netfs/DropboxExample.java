/*
 * Runs one session through INetFileSystem and prints each step instead of asserting. It links an
 * account through the OAuth login URL, makes a timestamped folder, uploads the files named by the
 * files property (README.md if unset) and lists them. It then downloads the first and compares it
 * with its local copy, then copies, renames and deletes, and lists again.
 */
package com.pelvorix.android.pop.netfs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The library's example: plays the file manager that holds an INetFileSystem, against the Dropbox
 * stand-in. Run as the README says, with the local files to upload in -Dfiles=a,b.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxExample {

	@Test
	public void run() throws Exception {
		INetFileSystem fs = new DropboxFileSystem();
		Path config = Files.createTempDirectory("dropbox-example");
		((DropboxFileSystem) fs).setConfigDir(config.toString(), config.toString());

		String url = fs.getOAuthLoginUrl();
		System.out.println("login URL: " + url);
		new URL(url).openStream().close(); // the user approves it in a browser
		// Takes the oauth_token value from the URL, as in "?oauth_token=ab12&x=1" giving "ab12"; a
		// URL without one comes back whole.
		String user = fs.getUserLoginName(url.replaceAll(".*oauth_token=([^&]*).*", "$1"));
		System.out.println("linked account: " + user);

		String dir = "/example-" + System.currentTimeMillis();
		System.out.println("mkDirs " + dir + ": " + fs.mkDirs(user, null, dir));
		String[] files = System.getProperty("files", "README.md").split(",");
		for (String name : files) {
			byte[] data = Files.readAllBytes(Path.of(name));
			OutputStream out = fs.getFileOutputStream(user, null, dir + "/" + name, data.length);
			out.write(data);
			// close() is needed: the tests show an upload's failure surfaces there as an
			// IOException.
			out.close();
			System.out.println("uploaded " + name + ": " + data.length + " bytes");
		}
		list(fs, user, dir);

		String first = dir + "/" + files[0];
		try (InputStream in = fs.getFileInputStream(user, null, first)) {
			boolean same = Arrays.equals(in.readAllBytes(), Files.readAllBytes(Path.of(files[0])));
			System.out.println("downloaded " + first + ", same as the local file: " + same);
		}
		System.out.println("copy to " + first + ".copy: " + fs.copyFile(user, null, first, first + ".copy"));
		// The rename runs after the copy, so the copy still has its source; from here on first
		// exists only as first.renamed.
		System.out.println("rename to " + first + ".renamed: " + fs.renameFile(user, null, first, first + ".renamed"));
		System.out.println("delete " + first + ".copy: " + fs.deleteFile(user, null, first + ".copy"));
		list(fs, user, dir);
		System.out.println("free space: " + fs.getLeftSpaceSize(user, null, null) + " bytes");
	}

	private static void list(INetFileSystem fs, String user, String dir) throws NetFsException {
		System.out.println("list " + dir + ":");
		for (NetFileInfo info : fs.listFiles(user, null, dir, true, null, null).values())
			System.out.println("  " + info.name + (info.isDirectory ? "/" : "") + "  " + info.size + " bytes");
	}
}
