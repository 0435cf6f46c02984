package stubs.accounting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the central accounting server ("signcentral") that `accounting.url` points at and to
 * which `de.is2.sign.accounting.AccountingTransmission` posts its usage reports
 * (`${accounting.url}usagereport/receive`, JSON, HTTP Basic). It listens on loopback, keeps every
 * report it receives (with its Authorization header) and answers 200 "OK"; any other path gets 404.
 * Start: `java -cp target/classes stubs.accounting.AccountingCentralStandIn [port]` (default 8452, the
 * port of the default `accounting.url`); each report is also printed to standard output.
 */
public class AccountingCentralStandIn {

	/** One received report: path, Authorization header and JSON body. */
	public static final class Report {
		public final String path;
		public final String authorization;
		public final String body;

		Report(String path, String authorization, String body) {
			this.path = path;
			this.authorization = authorization;
			this.body = body;
		}

		@Override
		public String toString() {
			return path + " " + body;
		}
	}

	private static AccountingCentralStandIn running;

	private final HttpServer server;

	private final List<Report> received = new CopyOnWriteArrayList<>();

	private AccountingCentralStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String path = exchange.getRequestURI().getPath();
			int status = 404;
			if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/usagereport/receive")) {
				Report r = new Report(path, exchange.getRequestHeaders().getFirst("Authorization"), body);
				received.add(r);
				System.out.println("Accounting stand-in received: " + r);
				status = 200;
			}
			byte[] answer = (status == 200 ? "OK" : "Not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** Starts the stand-in on the port (0: a free one), or returns the one already running in this JVM. */
	public static synchronized AccountingCentralStandIn start(int port) throws IOException {
		if (running == null) {
			running = new AccountingCentralStandIn(port);
		}
		return running;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The reports received so far, oldest first. */
	public List<Report> getReceived() {
		return received;
	}

	public static void main(String[] args) throws IOException {
		AccountingCentralStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8452);
		System.out.println("Accounting central server stand-in listening on 127.0.0.1:" + s.getPort());
	}
}
