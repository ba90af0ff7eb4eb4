// Stand-in for the game's push registration server (a server that commands other machines, so
// not rebuilt): answers /aplatform/gcm/registDevice on a loopback port. It answers 0000 and
// records device_info when it is hex of whole 16-byte AES blocks, and 9001 otherwise.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushServer implements AutoCloseable {

	public static final String PATH = "/aplatform/gcm/registDevice";

	private final HttpServer server;
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<String> registered = new LinkedBlockingQueue<>();

	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, exchange -> {
			String deviceInfo = null;
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&"))
					if (pair.startsWith("device_info="))
						deviceInfo = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
			exchange.getRequestBody().readAllBytes();
			String answer = "9001";
			if (deviceInfo != null && !deviceInfo.isEmpty() && deviceInfo.length() % 32 == 0
					&& deviceInfo.matches("[0-9a-fA-F]+")) {
				registered.add(deviceInfo);
				answer = "0000";
			}
			answers.add(answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The URL to store as the app's GZ_GCM_URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** The next answer the server gave, or null when none came in time. */
	public String nextAnswer(long timeoutMillis) throws InterruptedException {
		return answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** The next device_info the server recorded, or null when none came in time. */
	public String nextRegistered(long timeoutMillis) throws InterruptedException {
		return registered.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
