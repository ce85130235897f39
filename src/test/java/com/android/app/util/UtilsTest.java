/*
 * Tests the util classes against a temp folder, Robolectric shadows and the AdvertTestBase server.
 * FileUtils is checked writing, unzipping, reading and deleting, including refusal of an archive
 * entry that leaves its folder. The other tests cover JsonUtils removal by key, SystemUtils' date
 * and home launcher lookup, StorageUtils' mount state, and NetworkUtils' network state and request
 * building.
 */
package com.android.app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import com.android.advert.report.AdvertTestBase;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class UtilsTest extends AdvertTestBase {

	@Test
	public void fileUtils() throws IOException {
		File dir = Files.createTempDirectory("files").toFile();
		String zip = dir + "/a.zip";
		// zip() is given pairs of entry name and content; the archive is unzipped under dir/tag.
		FileUtils.saveStreamToFile(new ByteArrayInputStream(zip("index.html", "<p>\nad</p>")), zip);
		FileUtils.unzipFile(zip, dir.getPath(), "tag");
		// The line break inside "<p>\nad</p>" is gone when read back, so readStreamToString drops
		// it.
		assertEquals("<p>ad</p>", FileUtils.readStreamToString(Files.newInputStream(new File(dir, "tag/index.html").toPath())));
		assertEquals("index.html", FileUtils.getFileName(dir + "/tag/index.html"));
		// Directory entries "img/" and "img/a/" have empty content; css/b.css must be written
		// though no "css/" entry exists.
		FileUtils.saveStreamToFile(new ByteArrayInputStream(zip("img/", "", "img/a/", "", "css/b.css", "y")), zip);
		FileUtils.unzipFile(zip, dir.getPath(), "tag");
		assertTrue(new File(dir, "tag/img/a").isDirectory());
		assertTrue(new File(dir, "tag/css/b.css").isFile());
		// The path lacks a separator, checking nothing lands beside the folder under a joined
		// name.
		assertFalse(new File(dir.getPath() + "img").exists());
		// "../out.html" would resolve to dir/out.html; unzipFile must throw IOException and write
		// nothing there.
		FileUtils.saveStreamToFile(new ByteArrayInputStream(zip("../out.html", "x")), zip);
		try {
			FileUtils.unzipFile(zip, dir.getPath(), "tag");
			fail("an entry outside the folder is refused");
		} catch (IOException expected) {
			assertFalse(new File(dir, "out.html").exists());
		}
		// The zip sits inside dir, so deleting the folder removes it and deleteFile then returns
		// false.
		assertTrue(FileUtils.deleteDirectory(dir.getPath()));
		assertFalse(dir.exists());
		assertFalse(FileUtils.deleteFile(zip));
	}

	@Test
	public void jsonUtilsRemovesTheFirstMatch() throws Exception {
		JSONArray a = new JSONArray("[{\"p\":\"a\"},{\"p\":\"b\"},{\"p\":\"a\"}]");
		// Only the first object whose "p" is "a" is removed; the later one stays.
		assertEquals("[{\"p\":\"b\"},{\"p\":\"a\"}]", JsonUtils.removeJsonObject(a, "p", "a").toString());
		// Removing the only object returns null, not an empty array.
		assertNull(JsonUtils.removeJsonObject(new JSONArray("[{\"p\":\"a\"}]"), "p", "a"));
		a = new JSONArray("[{\"p\":\"a\"},{\"q\":\"\",\"p\":\"b\"}]");
		assertEquals("[{\"q\":\"\",\"p\":\"b\"}]", JsonUtils.removeJsonObject(a, "p", "a").toString());
		// With no match the array comes back unchanged, and objects with extra keys are kept.
		assertEquals("[{\"q\":\"\",\"p\":\"b\"}]", JsonUtils.removeJsonObject(a, "p", "z").toString());
	}

	@Test
	public void systemUtils() {
		Calendar c = Calendar.getInstance();
		// Year/month/day without zero padding; Calendar months start at 0, so month index 2 is
		// written as 3.
		assertEquals(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH),
				SystemUtils.getCurrentDate());
		// With no MAIN/HOME activity the lookup returns "", and the package once one is
		// registered.
		assertEquals("", SystemUtils.getDefaultLauncherPackage(app));
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.launcher";
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, home);
		assertEquals("com.launcher", SystemUtils.getDefaultLauncherPackage(app));
	}

	@Test
	public void storageUtils() {
		assertTrue(StorageUtils.isMounted());
		assertEquals(Environment.getExternalStorageDirectory().toString(), StorageUtils.getExternalStoragePath());
		// A read-only card counts as not mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(StorageUtils.isMounted());
	}

	@Test
	public void networkUtils() throws Exception {
		// Robolectric reports mobile connected and wifi disconnected by default; a null wifi info
		// still gives DISCONNECTED.
		assertEquals(NetworkInfo.State.CONNECTED, NetworkUtils.getNetworkState(ConnectivityManager.TYPE_MOBILE, app));
		assertEquals(NetworkInfo.State.DISCONNECTED, NetworkUtils.getNetworkState(ConnectivityManager.TYPE_WIFI, app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(NetworkInfo.State.DISCONNECTED, NetworkUtils.getNetworkState(ConnectivityManager.TYPE_WIFI, app));
		server.setActions("[1]");
		assertEquals("[1]", FileUtils.readStreamToString(NetworkUtils.openUrlStream("http://server.example/api/d/actions?a=1&b=2")));
		// The query string moves into a POST body, leaving the URI without it.
		assertEquals("POST http://server.example/api/d/actions a=1&b=2", request());
		try {
			NetworkUtils.openUrlStream("http://server.example/nothing");
			fail("a 404 throws");
		} catch (IOException expected) {
			// Without a query the request is a GET with an empty body, and the 404 throws
			// IOException.
			assertEquals("GET http://server.example/nothing ", request());
		}
	}
}
