/*
 * serveFile binds to port 0 so the system picks a free port, which url reads back from the bound
 * address. waitFor checks the condition about every 20 ms until it holds or the deadline passes.
 */
package net.fennora.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** Test helpers: a local HTTP server for one file, and a wait that keeps the main looper running. */
final class TestHttp {
	static HttpServer serveFile(String path, byte[] bytes) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			// The length sent is the byte count, so every request under path gets exactly these
			// bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// The deadline is checked only after a false result, so a condition that already holds
			// returns true even with millis 0.
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}
}
