/*
 * Tests that advert events become reports queued on Logger.SENT, and that a shown advert reports
 * its click. Each event's '#'-separated action string is split into named fields, and strings with
 * too few parts send nothing. InfoCollectorRunnable is checked to load settings on its first run
 * and send only on a later one. The last test starts ShowDateService, taps the WebView it adds,
 * and checks the notify POST the AdvertTestBase server records.
 */
package com.android.advert.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import com.android.advert.report.InfoCollectorRunnable.ActionType;
import com.android.advert.ui.ShowDateService;
import com.android.app.model.ApkInfo;
import com.android.app.model.AppSettings;
import java.util.List;
import java.util.Map;
import me.gall.tinybee.Logger;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ReportTest extends AdvertTestBase {

	/**
	 * Fills the AppSettings singleton that later sends read: the token "tok" comes back as
	 * uuid=tok in the notify request.
	 */
	private static void loadSettings() {
		AppSettings s = AppSettings.getInstance();
		s.setTestMode("true");
		s.setAppId("local");
		s.setDeviceId("local");
		s.setToken("tok");
	}

	/**
	 * Takes the next sent entry and checks its tag at index 4 before returning the field map at
	 * index 5, so calls must come in the order the events were collected.
	 */
	private static Map<?, ?> sentFields(String tag) throws InterruptedException {
		Object[] e = sent();
		assertEquals(tag, e[4]);
		return (Map<?, ?>) e[5];
	}

	@Test
	public void collectsEachKindOfEventIntoAReport() throws Exception {
		loadSettings();
		// Six shared parts map in order to actionId, action, tacticId, tacticName, advertId and
		// advertName; each event type appends its own parts.
		String six = "a0#start#t1#tn#ad7#summer";
		// Three parts: "/sdcard/x.apk" becomes appName, "start" the action and "com.host"
		// packageName.
		AdvertDispatcher.collectEvent(app, "/sdcard/x.apk#start#com.host", ActionType.TYPE_REQUEST);
		AdvertDispatcher.collectEvent(app, six + "#com.host", ActionType.TYPE_RETURN);
		// The two extra parts come back prefixed with the advert name: "1" as showCount
		// "summer_1", "0" as operat "summer_0".
		AdvertDispatcher.collectEvent(app, six + "#1#0", ActionType.TYPE_SHOW);
		AdvertDispatcher.collectEvent(app, six + "#3", ActionType.TYPE_DOWN_LOAD);
		AdvertDispatcher.collectEvent(app, six + "#4", ActionType.TYPE_INSTAL);
		AdvertDispatcher.collectEvent(app, six + "#5", ActionType.TYPE_START);
		// A return with five parts and a request with two are too short and must produce no
		// report.
		AdvertDispatcher.collectEvent(app, "a0#start#t1#tn#ad7", ActionType.TYPE_RETURN);
		AdvertDispatcher.collectEvent(app, "/sdcard/x.apk#start", ActionType.TYPE_REQUEST);

		Map<?, ?> f = sentFields("adRequest");
		assertEquals("/sdcard/x.apk", f.get("appName"));
		assertEquals("com.host", f.get("packageName"));
		// The version is not part of the action string.
		assertEquals("1.1.0", f.get("version"));
		f = sentFields("adReturn");
		assertEquals("a0", f.get("actionId"));
		assertEquals("start", f.get("action"));
		assertEquals("t1", f.get("tacticId"));
		assertEquals("tn", f.get("tacticName"));
		assertEquals("ad7", f.get("advertId"));
		assertEquals("summer", f.get("advertName"));
		assertEquals("com.host", f.get("packageName"));
		f = sentFields("adShow");
		assertEquals("summer_1", f.get("showCount"));
		assertEquals("summer_0", f.get("operat"));
		assertEquals("3", sentFields("adDownLoad").get("downLoadStatus"));
		assertEquals("4", sentFields("adInstal").get("instal"));
		assertEquals("5", sentFields("adStart").get("start"));
		// After drainTasks an empty Logger.SENT shows the two short strings were refused.
		drainTasks();
		assertTrue("too short action strings are refused", Logger.SENT.isEmpty());
	}

	@Test
	public void settingsComeFromTheManifestBeforeTheFirstSend() throws Exception {
		ApkInfo apk = new ApkInfo();
		apk.setAction("start");
		// The first run sends nothing, yet the device id is "local" afterwards.
		new InfoCollectorRunnable(app, apk, "adRequest").run();
		assertTrue(Logger.SENT.isEmpty());
		assertEquals("local", AppSettings.getInstance().getDeviceId());
		new InfoCollectorRunnable(app, apk, "adRequest").run();
		Object[] e = Logger.SENT.poll();
		assertEquals("app", e[1]);
		assertEquals("local", e[2]);
		assertEquals(true, e[3]);
		assertEquals("start", ((Map<?, ?>) e[5]).get("action"));
	}

	@Test
	public void reportsAShowAndItsClick() throws Exception {
		loadSettings();
		// The tactic name becomes "tn & co" so the notify request shows its URL encoding,
		// "tn%20%26%20co".
		Intent show = new Intent(app, ShowDateService.class).putExtra("advertPath", "/sd/AdvertCache/summer/index.html")
				.putExtra("packageName", "com.host").putExtra("tactic", JsonParser.parseTactic(TACTIC.replace("\"tn\"", "\"tn & co\"")));
		ServiceController<ShowDateService> service = Robolectric.buildService(ShowDateService.class, show).create().startCommand(0, 1);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> views = wm.getViews();
		assertEquals(1, views.size());
		WebView page = (WebView) views.get(0);
		assertEquals("file:///sd/AdvertCache/summer/index.html", shadowOf(page).getLastLoadedUrl());
		assertNull(server.requests.poll());

		// An ACTION_UP at (5, 5) counts as the click: the view is removed, the service stops
		// itself and the notify POST carries showCount=1 and clickCount=1.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(wm.getViews().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(request().matches("POST http://test.server.example/api/notify/local/com.host/ uuid=tok"
				+ "&showCount=1&clickCount=1&actionId=a0&actionName=start&tacticId=t1&tacticName=tn%20%26%20co&advertName=summer"
				+ "&version=1.1.0&since=\\d+"));
		// After the click the adShow report's operat is the advert name with "_1".
		assertEquals("summer_1", sentFields("adShow").get("operat"));
	}
}
