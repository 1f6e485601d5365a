/*
 * Stand-in for the app's download server (the host of quiz.conf and kanji_quiz.conf and the files
 * they list), which can't be had. It serves the files of one folder over HTTP on 127.0.0.1; the
 * app reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort), so the host
 * names in the app's code stay as they are.
 */
package valrador.kanjiquiz.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Answers plain paths and proxy-form requests alike, by the last segment of the request path
 * only: "GET http://downloads.example/quiz/quiz.conf" serves folder/quiz.conf. A request for
 * "X.gz" where only "X" exists gets X gzipped on the fly. Anything else is a 404.
 */
public class DownloadServer {

	private static final int DEFAULT_PORT = 18080;
	private static final String DEFAULT_FOLDER = "stubs/server";

	private final HttpServer _server;
	private final File _folder;

	private DownloadServer(int port, File folder) throws IOException {
		_folder = folder;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public static DownloadServer start(int port, File folder) throws IOException {
		DownloadServer ds = new DownloadServer(port, folder);
		ds._server.start();
		return ds;
	}

	public void stop() {
		_server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		File file = new File(_folder, name);
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else if (name.endsWith(".gz")) {
			File plain = new File(_folder, name.substring(0, name.length() - 3));
			if (plain.isFile()) {
				body = gzip(plain);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] gzip(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		Files.copy(file.toPath(), gz);
		gz.close();
		return bytes.toByteArray();
	}

	/** Usage: DownloadServer [port [folder]]; port 18080 and folder stubs/server by default. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
		start(port, folder);
		System.out.println("DownloadServer: serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + port);
	}
}
