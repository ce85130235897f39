/*
 * Robolectric base for the advert tests. Before each test it provides the application, mounted
 * external storage, a connected mobile network with wifi down, and a new AdServer. It also clears
 * the four AppSettings values and the logged events. Plain-HTTP traffic goes to the server through
 * the JVM proxy properties. root is the cache folder on external storage where the tests look for
 * written files. After each test, TaskManager's queued work runs out before the server stops and
 * the proxy is removed.
 */
package com.android.advert.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import adserver.AdServer;
import com.android.app.model.AppSettings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import me.gall.tinybee.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Mounted storage, a connected mobile network, the ad server stand-in reached as a proxy, fresh settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdvertTestBase {
	/**
	 * Status "2" makes this a usable tactic, and delayed plus rateDelayed is 60. JsonParserTest
	 * reads the same string.
	 */
	protected static final String TACTIC = "{\"status\":\"2\",\"type\":1,\"delayed\":30,\"rateInterval\":60,"
			+ "\"rateDelayed\":30,\"rateCount\":2,\"position\":0,\"advertId\":\"ad7\",\"url\":\"http://test.server.example/ads/ad7.zip\","
			+ "\"md5\":\"m5\",\"advertName\":\"summer\",\"tacticsId\":\"t1\",\"tacticsName\":\"tn\",\"actionId\":\"a0\",\"actionName\":\"start\"}";
	protected Application app;
	protected AdServer server;
	protected File root;

	@Before
	public void setUpHost() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(false, true);
		server = new AdServer();
		// http.proxyHost and http.proxyPort route every plain-HTTP URL to this server, so the
		// request's host name never has to resolve.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		AppSettings s = AppSettings.getInstance();
		// Nulling these makes the next dispatch load them again.
		s.setTestMode(null);
		s.setAppId(null);
		s.setDeviceId(null);
		s.setToken(null);
		Logger.SENT.clear();
		root = new File(Environment.getExternalStorageDirectory(), "UUGO1.1.0");
	}

	@After
	public void tearDownHost() throws InterruptedException {
		// Tasks still queued could send requests, so they run before the server stops.
		drainTasks();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Lets TaskManager's worker run every queued task and end. */
	protected static void drainTasks() throws InterruptedException {
		// The loop waits at most 500 × 10 ms, about 5 s. If the worker is still running after
		// that, teardown simply goes on.
		TaskManager.getInstance().setStopped(true);
		for (int i = 0; i < 500 && TaskManager.getInstance().getState() != Thread.State.TERMINATED; i++) {
			Thread.sleep(10);
		}
	}

	protected void setNetwork(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are set on every call, so each call replaces the whole network picture.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo network(int type, boolean up) {
		// Subtype 0; the network is always reported available, whatever its connection state.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The next request the server got, waiting up to 5 s; null if none. */
	protected String request() throws InterruptedException {
		// Returns null if nothing arrives within 5 s.
		return server.requests.poll(5, TimeUnit.SECONDS);
	}

	/** The next event sent to the analytics stand-in, waiting up to 5 s: {.., tag, fields}. */
	protected static Object[] sent() throws InterruptedException {
		return Logger.SENT.poll(5, TimeUnit.SECONDS);
	}

	/** A zip of the given name, text pairs. */
	protected static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// Arguments come in name, text pairs; an odd count throws on the missing text.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The bytes are read only after try-with-resources closes the stream, which writes the
		// zip's closing directory.
		return out.toByteArray();
	}
}
