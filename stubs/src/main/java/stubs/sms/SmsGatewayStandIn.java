package stubs.sms;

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
 * Stand-in for the HTTP SMS gateway of an SMS provider (the server that `sms.gateway.urltemplate`
 * points at and that `de.is2.sign.sms.HttpGatewayConnector` calls). It listens on loopback, answers
 * every request with 200 "OK" and records method, URI and body of what it received; it sends no SMS.
 * Start: `java -cp target/classes stubs.sms.SmsGatewayStandIn [port]` (default 8451, the port of the
 * default `sms.gateway.urltemplate`); each request is also printed to standard output.
 */
public class SmsGatewayStandIn {

	/** One request as received: method, URI as sent (still encoded) and body. */
	public static final class Request {
		public final String method;
		public final String uri;
		public final String body;

		Request(String method, String uri, String body) {
			this.method = method;
			this.uri = uri;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + uri + (body.isEmpty() ? "" : " " + body);
		}
	}

	private static SmsGatewayStandIn running;

	private final HttpServer server;

	private final List<Request> received = new CopyOnWriteArrayList<>();

	private SmsGatewayStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Request r = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body);
			received.add(r);
			System.out.println("SMS gateway stand-in received: " + r);
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** Starts the stand-in on the port, or returns the one already running in this JVM. */
	public static synchronized SmsGatewayStandIn start(int port) throws IOException {
		if (running == null) {
			running = new SmsGatewayStandIn(port);
		}
		return running;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The requests received so far, oldest first. */
	public List<Request> getReceived() {
		return received;
	}

	public static void main(String[] args) throws IOException {
		SmsGatewayStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8451);
		System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + s.getPort());
	}
}
