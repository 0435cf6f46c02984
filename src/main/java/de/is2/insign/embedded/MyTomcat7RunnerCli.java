package de.is2.insign.embedded;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat for the desktop build, started by {@link Launcher}. Serves the web app on
 * {@code -httpPort} and listens on {@code -adminPort} (localhost) for one-line commands:
 * {@code HELLO} is answered with {@code hello}, {@code SHUTDOWN} with {@code done}, after which
 * the server stops and {@link #main(String[])} returns.
 * <p>
 * The web app (exploded directory or war) is taken from the system property {@code insign.webapp},
 * default {@code target/insign-1.0-SNAPSHOT}; its context path from {@code insign.contextpath},
 * default {@code /insign}. {@code -extractDirectory} is Tomcat's base directory (work files,
 * compiled JSPs).
 */
public class MyTomcat7RunnerCli {

	public static final String WEBAPP_PROPERTY = "insign.webapp";
	public static final String CONTEXTPATH_PROPERTY = "insign.contextpath";

	/** Seconds the JVM may take to end by itself after the stop before it is ended. */
	private static final int EXIT_GRACE_SECONDS = 15;

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		// Arguments are read as key/value pairs. A trailing key without a value is dropped, and a
		// repeated key keeps its last value.
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i], args[i + 1]);
		}
		// -httpPort wins over -applicationPort. With neither given, the port is 8449.
		int httpPort = Integer.parseInt(opts.getOrDefault("-httpPort", opts.getOrDefault("-applicationPort", "8449")));
		int adminPort = Integer.parseInt(opts.getOrDefault("-adminPort", "8448"));
		File baseDir = new File(opts.getOrDefault("-extractDirectory", System.getProperty("java.io.tmpdir") + "/insign-tomcat"));
		File webapp = new File(System.getProperty(WEBAPP_PROPERTY, "target/insign-1.0-SNAPSHOT")).getAbsoluteFile();
		String contextPath = System.getProperty(CONTEXTPATH_PROPERTY, "/insign");
		if (!webapp.exists()) {
			throw new IllegalStateException("Web app not found: " + webapp + " (build it, or set -D" + WEBAPP_PROPERTY + ")");
		}
		baseDir.mkdirs();

		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		// Must come before getConnector, which creates the default connector with the port set at
		// that moment.
		tomcat.setPort(httpPort);
		// Request URIs are decoded as UTF-8, so non-ASCII paths and query values arrive intact.
		tomcat.getConnector().setURIEncoding("UTF-8");
		tomcat.addWebapp(contextPath, webapp.getAbsolutePath());

		// bind the admin port first, so a taken port stops the start before Tomcat runs
		final ServerSocket admin = new ServerSocket(adminPort, 5, InetAddress.getByName("localhost"));
		final CountDownLatch stopped = new CountDownLatch(1);
		tomcat.start();
		InSignEmbeddedUtil.logWithTimestamp("Serving " + webapp + " at http://localhost:" + httpPort + contextPath + ", admin port " + adminPort);

		Thread adminThread = new Thread(() -> {
			try (ServerSocket a = admin) {
				// Connections are handled one at a time. A failing accept also leaves the loop,
				// and so stops Tomcat.
				while (serve(a.accept())) {
					// next command
				}
			} catch (Exception e) {
				InSignEmbeddedUtil.logWithTimestamp(e);
			}
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (Exception e) {
				InSignEmbeddedUtil.logWithTimestamp(e);
			} finally {
				// Counted down in finally, so main returns even when stopping Tomcat throws.
				stopped.countDown();
			}
		}, "insign-admin");
		// Daemon, so this thread alone never keeps the JVM running.
		adminThread.setDaemon(true);
		adminThread.start();

		stopped.await();
		InSignEmbeddedUtil.logWithTimestamp("Tomcat stopped");

		// threads the web app left behind must not keep the process alive
		Thread exitGuard = new Thread(() -> {
			try {
				Thread.sleep(EXIT_GRACE_SECONDS * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			// Reached only if the JVM is still alive after the grace period.
			System.exit(0);
		}, "insign-exit");
		exitGuard.setDaemon(true);
		exitGuard.start();
	}

	/**
	 * Answers one admin command; returns false after SHUTDOWN.
	 */
	private static boolean serve(Socket socket) {
		try (Socket s = socket) {
			// A client that sends nothing for 60 seconds is dropped instead of blocking further
			// commands.
			s.setSoTimeout(60000);
			// Only the first line counts. A connection closed without a line gives null, which is
			// answered with "unknown".
			String command = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
			OutputStream out = s.getOutputStream();
			InSignEmbeddedUtil.logWithTimestamp("Admin command: " + command);
			if ("SHUTDOWN".equals(command)) {
				out.write("done\n".getBytes("US-ASCII"));
				out.flush();
				return false;
			}
			out.write(("HELLO".equals(command) ? "hello\n" : "unknown\n").getBytes("US-ASCII"));
			out.flush();
		} catch (Exception e) {
			InSignEmbeddedUtil.logWithTimestamp(e);
		}
		return true;
	}
}
