package de.is2.insign.embedded;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.ldap.LdapDirectoryStandIn;

/**
 * Starts the program once per test JVM as its start does (MyTomcat7RunnerCli with the web app of
 * src/main/webapp, its web.xml and Spring XML), on free loopback ports and an in-memory H2 database,
 * and calls it over HTTP. The directory of the start module (security.ldap.*) is the LDAP stand-in on
 * a free loopback port, set before the program starts.
 */
public final class ServerTestSupport {

	/**
	 * Stays null until the first call starts the server. After that every test in the JVM shares
	 * this address.
	 */
	private static String base;

	private ServerTestSupport() {
	}

	/**
	 * Synchronized so that concurrent first calls start only one server.
	 */
	public static synchronized String base() throws Exception {
		if (base == null) {
			int http = freePort();
			int admin = freePort();
			// All properties are set before the server thread starts, because the program reads
			// them while starting.
			System.setProperty(MyTomcat7RunnerCli.WEBAPP_PROPERTY, "src/main/webapp");
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. Without it
			// H2 drops the data when the last connection closes.
			System.setProperty("database.url", "jdbc:h2:mem:insign;DB_CLOSE_DELAY=-1;DROP_RESTRICT=FALSE");
			LdapDirectoryStandIn ldap = LdapDirectoryStandIn.start(0);
			System.setProperty("security.ldap.serverurl", ldap.url());
			System.setProperty("security.ldap.bindpassword", LdapDirectoryStandIn.BIND_PASSWORD);
			Thread server = new Thread(() -> {
				try {
					MyTomcat7RunnerCli.main(new String[] { "-httpPort", "" + http, "-adminPort", "" + admin, "-extractDirectory",
							"target/test-tomcat" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "test-server");
			// A daemon thread lets the test JVM exit without stopping Tomcat.
			server.setDaemon(true);
			server.start();
			base = "http://localhost:" + http + "/insign";
			// 240 tries x 500 ms wait up to about 120 s for the start.
			for (int i = 0; i < 240; i++) {
				// the http connector opens once the web app has started
				try (Socket s = new Socket("localhost", http)) {
					// A successful connect is enough. The socket is closed right away by
					// try-with-resources.
					return base;
				} catch (IOException e) {
					Thread.sleep(500);
				}
			}
			throw new IllegalStateException("server did not start");
		}
		return base;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A response: status and body. */
	public static final class Response {
		public final int status;
		public final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * Calls path (below the context) with the given method; user "name:password" for Basic auth or
	 * null; body with its content type or null.
	 */
	public static Response call(String method, String path, String user, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are not followed, so tests can assert 302 and read Location themselves.
		con.setInstanceFollowRedirects(false);
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		// For 400 and above getInputStream throws, so the error stream is read. It can be null,
		// which gives an empty body.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				i.transferTo(bytes);
			}
		}
		return new Response(status, bytes.toString(StandardCharsets.UTF_8));
	}

	public static Response postJson(String path, String user, String json) throws Exception {
		return call("POST", path, user, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}
