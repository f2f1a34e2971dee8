/*
 * Stand-in for the station's server (mobileapps.funkwelle.example), which can't be had here.
 * It answers the walled-garden check with 204 and serves the files of a folder it is given.
 * The app reaches it through the proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort), so it
 * listens on 127.0.0.1 at http.proxyPort and takes the host from each request's absolute URL.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class StationServer {
	private final HttpServer server;

	public StationServer(final Path folder) throws IOException {
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/walled_garden_check.php")) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				serve(exchange, folder.resolve(path.substring(1)));
			}
			exchange.close();
		});
		server.start();
	}

	private static void serve(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
