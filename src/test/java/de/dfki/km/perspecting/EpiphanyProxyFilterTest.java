/*
 * Runs the proxy filter in an in-memory Jetty container in front of a loopback origin server, and
 * checks which requests go through the annotation URL, which come back unchanged and which fall to
 * the rest of the chain. Setup starts the origin first, so that its port can go into the filter's
 * init parameter, and then starts the container. Each test sends raw HTTP/1.1 text through the
 * local connector and reads the parsed response. Meanwhile the origin records every page asked of
 * its annotation path in a shared list that is cleared before each test.
 */
package de.dfki.km.perspecting;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the filter in Jetty, mapped as in web.xml, in front of an origin on
 * 127.0.0.1 whose /epiphany/rdfa answers with the page it is asked for.
 */
public class EpiphanyProxyFilterTest {

	/**
	 * The origin's handler thread adds to this list while the test thread reads it, so a
	 * copy-on-write list is used.
	 */
	private static final List<String> epiphanyPages = new CopyOnWriteArrayList<>();
	private static LocalConnector connector;
	private static FilterHolder unconfigured;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into host once the origin
		// has started.
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path ending in locked gets a 405 whose Allow list includes PROPFIND; the test
			// expects the filter to pass on only PUT,POST from it.
			if (path.endsWith("locked")) {
				exchange.getResponseHeaders().set("Allow", "PROPFIND, PUT, POST");
				exchange.sendResponseHeaders(405, -1);
			} else {
				if (path.startsWith("/epiphany")) {
					epiphanyPages.add(path = exchange.getRequestURI().getQuery().substring(5));
				}
				// the .png is text/html too, so that only its extension keeps it from Epiphany
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".bin") ? "application/octet-stream" : "text/html");
				// Echoes any request body after the path, so a POST of x to data.bin answers
				// data.binx, and a body sent twice would show as xx.
				path += new String(exchange.getRequestBody().readAllBytes());
				exchange.sendResponseHeaders(200, path.length());
				exchange.getResponseBody().write(path.getBytes());
			}
			exchange.close();
		});
		origin.start();
		host = "127.0.0.1:" + origin.getAddress().getPort();

		Server container = new Server();
		connector = new LocalConnector(container);
		container.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(EpiphanyProxyFilter.class, "/items/perspecting/*", EnumSet.of(DispatcherType.REQUEST))
				.setInitParameter(EpiphanyProxyFilter.EPIPHANY_URL_PARAM, "http://" + host + "/epiphany/rdfa");
		// The holder is kept so that a test can reach the filter instance built without the init
		// parameter.
		unconfigured = context.addFilter(EpiphanyProxyFilter.class, "/unconfigured/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().print("web app");
			}
		}), "/*");
		container.setHandler(context);
		container.start();
	}

	/**
	 * Connection: close makes the connector end the exchange after one response, so getResponse
	 * returns that response whole.
	 */
	private static HttpTester.Response send(String method, String hostHeader, String path) throws Exception {
		return HttpTester.parseResponse(connector.getResponse(method + " " + path + " HTTP/1.1\r\nHost: " + hostHeader
				+ "\r\nConnection: close\r\n\r\n"));
	}

	@Before
	public void forget() {
		epiphanyPages.clear();
	}

	@Test
	public void htmlPageIsAnsweredByEpiphany() throws Exception {
		String page = "http://" + host + "/items/perspecting/page.html";
		assertEquals(page, send("GET", host, "/items/perspecting/page.html").getContent());
		assertEquals(List.of(page), epiphanyPages);
		assertEquals(page.replace("html", "jsp"), send("GET", host, "/items/perspecting/page.jsp").getContent());
	}

	@Test
	public void imagesAndNonTextComeBackUnchanged() throws Exception {
		assertEquals("/items/perspecting/logo.png", send("GET", host, "/items/perspecting/logo.png").getContent());
		HttpTester.Response data = send("GET", host, "/items/perspecting/data.bin");
		assertEquals("/items/perspecting/data.bin", data.getContent());
		assertEquals("application/octet-stream", data.get("Content-Type"));
		assertEquals(List.of(), epiphanyPages);
	}

	@Test
	public void postBodyReachesTheOriginOnce() throws Exception {
		assertEquals("/items/perspecting/data.binx", HttpTester.parseResponse(connector.getResponse("POST /items/perspecting/data.bin HTTP/1.1\r\nHost: "
				+ host + "\r\nTransfer-Encoding: chunked\r\n\r\n1\r\nx\r\n0\r\n\r\n")).getContent());
	}

	@Test
	public void localhostGoesDownTheChain() throws Exception {
		// Both localhost and this machine's own host name are expected to skip the proxy and reach
		// the catch-all servlet.
		assertEquals("web app", send("GET", "localhost:8080", "/items/perspecting/page.html").getContent());
		assertEquals("web app", send("GET", InetAddress.getLocalHost().getHostName() + ":8080", "/items/perspecting/page.html").getContent());
	}

	@Test
	public void methodsOutsideTheAllowedListGet405() throws Exception {
		HttpTester.Response refused = send("PROPFIND", host, "/items/perspecting/page.html");
		assertEquals(405, refused.getStatus());
		// The filter's own refusal is expected to list every method it allows, in this order.
		assertEquals("OPTIONS,GET,HEAD,POST,PUT,DELETE,TRACE", refused.get("Allow"));
		HttpTester.Response locked = send("GET", host, "/items/perspecting/locked");
		assertEquals(405, locked.getStatus());
		assertEquals("PUT,POST", locked.get("Allow"));
	}

	@Test
	public void unresolvableHostGets504() throws Exception {
		// The .invalid domain is reserved and never resolves, so the origin cannot be reached.
		assertEquals(504, send("GET", "nohost.invalid", "/items/perspecting/page.html").getStatus());
	}

	@Test
	public void defaultEpiphanyUrlWithoutInitParameter() {
		assertEquals(EpiphanyProxyFilter.EPIPHANY_URL_DEFAULT, ((EpiphanyProxyFilter) unconfigured.getFilter()).getEpiphanyUrl());
	}
}
