// Stand-in for the ad server the library talks to: a plain HTTP server on
// 127.0.0.1 that answers the actions, tactic, advert archive and notify requests with the content
// its user gives it, and records every request. The library's fixed host reaches it through the
// JVM's http.proxyHost/http.proxyPort set to 127.0.0.1 and getPort().
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdServer {

	/** Every request, oldest first, as "METHOD uri body". */
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	private final HttpServer server;
	private volatile byte[] actions;
	private volatile byte[] tactic;
	private volatile String advertPath;
	private volatile byte[] advert;

	/** Starts on a free port of 127.0.0.1. */
	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The body of POST .../&lt;deviceId&gt;/actions: a JSON array of {action, config}. */
	public void setActions(String json) {
		actions = json.getBytes(StandardCharsets.UTF_8);
	}

	/** The body of POST .../advertisements/&lt;deviceId&gt;/&lt;slotId&gt;/: a tactic object. */
	public void setTactic(String json) {
		tactic = json.getBytes(StandardCharsets.UTF_8);
	}

	/** The advert archive, served at the path of the tactic's url. */
	public void setAdvert(String path, byte[] zip) {
		advertPath = path;
		advert = zip;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
		String path = ex.getRequestURI().getPath();
		byte[] out = null;
		if (path.endsWith("/actions")) {
			out = actions;
		} else if (path.contains("/advertisements/")) {
			out = tactic;
		} else if (path.contains("/notify/")) {
			out = new byte[0];
		} else if (path.equals(advertPath)) {
			out = advert;
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}
}
