/*
 * Runs AdvertDispatcher against a local AdServer and checks what it does: the HTTP requests it
 * sends, in order, the files it caches under root, the ShowDateService it starts and the events it
 * logs. Each dispatch sets context, slot and package on the shared instance and calls run().
 * Settings and token survive between runs, so a later dispatch in the same test goes straight to
 * requesting. Going by these tests, an action's config 0 lets the slot show on any network, 1 only
 * on wifi, and 2 never.
 */
package com.android.advert.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import com.android.advert.ui.ShowDateService;
import com.android.app.model.AppSettings;
import com.android.app.model.DownloadTask;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Each test queues server responses first, dispatches, then reads the server's request queue and
 * the started services.
 */
public class AdvertDispatcherTest extends AdvertTestBase {

	/** Runs the dispatcher as a caller does, n times (the first two only load the settings and the token). */
	private void dispatch(String slot, int n) {
		for (int i = 0; i < n; i++) {
			AdvertDispatcher d = AdvertDispatcher.getInstance();
			d.setContext(app);
			d.setSlotId(slot);
			d.setPackageName("com.host");
			d.run();
		}
	}

	@Test
	public void requestsAndShowsAnAdvertForASlot() throws Exception {
		// Slot 0 has config 0, so the mobile network set up in the base class is enough.
		server.setActions("[{\"action\":\"0\",\"config\":0},{\"action\":\"1\",\"config\":2}]");
		server.setTactic(TACTIC);
		server.setAdvert("/ads/ad7.zip", zip("index.html", "<p>ad</p>", "logo.png", "x"));
		dispatch("0", 3);

		// The first request is always the action list; the advert request comes only after it.
		assertTrue(request().matches("POST http://test.server.example/api/local/actions since=\\d+"));
		String token = AppSettings.getInstance().getToken();
		assertTrue(request().matches("POST http://test.server.example/api/advertisements/local/0/ uuid=" + token
				+ "&package=com.host&resolution=\\d+\\*\\d+&version=1.1.0&appName=com.android.advert&since=\\d+"));
		assertEquals("GET http://test.server.example/ads/ad7.zip ", request());
		assertTrue(new File(root, "FileCache/Action.txt").isFile());
		// The archive is unpacked into a folder named after the tactic's advertName.
		File page = new File(root, "AdvertCache/summer/index.html");
		assertTrue(page.isFile());
		assertTrue(new File(root, "AdvertCache/summer/logo.png").isFile());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShowDateService.class.getName(), started.getComponent().getClassName());
		assertEquals(page.getPath(), started.getStringExtra("advertPath"));
		assertEquals("com.host", started.getStringExtra("packageName"));
		assertEquals("ad7", ((DownloadTask) started.getSerializableExtra("tactic")).getAdvertId());
		// Field 4 is the event tag and field 5 its field map.
		Object[] back = sent();
		assertEquals("adReturn", back[4]);
		Map<?, ?> f = (Map<?, ?>) back[5];
		assertEquals("a0", f.get("actionId"));
		assertEquals("start", f.get("action"));
		assertEquals("t1", f.get("tacticId"));
		assertEquals("ad7", f.get("advertId"));
		assertEquals("summer", f.get("advertName"));
		assertEquals("com.host", f.get("packageName"));

		// The service shows the page; closed unclicked, it reports one show and no click.
		Robolectric.buildService(ShowDateService.class, started).create().startCommand(0, 1).destroy();
		assertTrue(request().matches("POST http://test.server.example/api/notify/local/com.host/ uuid=" + token
				+ "&showCount=1&clickCount=0&actionId=a0&actionName=start&tacticId=t1&tacticName=tn&advertName=summer"
				+ "&version=1.1.0&since=\\d+"));
		assertEquals("adShow", sent()[4]);
	}

	@Test
	public void wifiOnlySlotShowsNothingOnMobile() throws Exception {
		server.setActions("[{\"action\":\"5\",\"config\":1}]");
		server.setTactic(TACTIC);
		server.setAdvert("/ads/ad7.zip", zip("index.html", ""));
		dispatch("5", 3);
		// Only the action list is fetched.
		assertTrue(request().contains("/actions "));
		// poll() without a timeout returns at once, so this checks only that nothing has arrived
		// yet.
		assertNull(server.requests.poll());
		assertNull(shadowOf(app).getNextStartedService());
		setNetwork(true, false);
		// One run is enough here because the settings are already loaded.
		dispatch("5", 1);
		assertTrue(request().contains("/advertisements/local/5/"));
	}

	@Test
	public void slotWithNoAdvertShowsNothing() throws Exception {
		server.setActions("[{\"action\":\"2\",\"config\":2},{\"action\":\"0\",\"config\":0}]");
		server.setTactic(TACTIC);
		// Slot 2 has config 2, so nothing follows the action list.
		dispatch("2", 3);
		assertTrue(request().contains("/actions "));
		assertNull(server.requests.poll());
		assertNull(shadowOf(app).getNextStartedService());
		// The advert archive is not served, so its download fails.
		dispatch("0", 1);
		assertTrue(request().contains("/advertisements/local/0/"));
		assertEquals("GET http://test.server.example/ads/ad7.zip ", request());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void settingsComeFromTheManifestBeforeTheFirstRequest() throws Exception {
		server.setActions("[]");
		dispatch("0", 2);
		// Two runs still send nothing.
		assertNull(server.requests.poll());
		AppSettings s = AppSettings.getInstance();
		// These values are read from the manifest, because the base class set all four to null.
		assertEquals("true", s.getTestMode());
		assertEquals("app", s.getAppId());
		assertEquals("local", s.getDeviceId());
		assertNotNull(s.getToken());
		dispatch("0", 1);
		assertTrue(request().startsWith("POST http://test.server.example/api/local/actions "));
	}

	@Test
	public void actionFileIsFetchedAgainOnlyWhenStaleOrMissing() throws Exception {
		// The request count works out like this: run 3 fetches the list (1); run 4 finds a fresh
		// file and fetches nothing; run 5 sees an old value under the "date" key and fetches (2);
		// run 6 finds no file and fetches (3).
		server.setActions("[{\"action\":\"0\",\"config\":2}]");
		dispatch("0", 3);
		dispatch("0", 1);
		app.getSharedPreferences("action", Context.MODE_PRIVATE).edit().putString("date", "2000/1/1").commit();
		dispatch("0", 1);
		assertTrue(new File(root, "FileCache/Action.txt").delete());
		dispatch("0", 1);
		assertEquals(3, server.requests.size());
		for (String r : server.requests) {
			assertTrue(r, r.contains("/actions "));
		}
	}
}
