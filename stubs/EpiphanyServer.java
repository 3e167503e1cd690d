// A plain stand-in for the Epiphany annotation server, for trying the filter on this machine; not part of the war.
// Start: java stubs/EpiphanyServer.java 9090
// GET /epiphany/rdfa?page=URL fetches URL and returns it with about="URL" on its body tag.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EpiphanyServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/epiphany/rdfa", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || !query.startsWith("page=")) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			String page = URLDecoder.decode(query.substring(5).split("&")[0], StandardCharsets.UTF_8);
			String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = html.replace("<body", "<body about=\"" + page.replace("\"", "&quot;") + "\"")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
