package stubs.hotspot;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the local Windows hotspot service of the embedded build, which
 * `de.is2.insign.embedded.InSignHotspotService` calls at
 * `http://localhost:<HotspotWindowsServicePort>/hotspot/ws/<action>` (the port comes from the
 * registry, else 8447). It listens on loopback, keeps a hosted network that is set up but idle
 * until `start` (`stop` makes it idle again) and a WiFi-Direct flag (`wifidirect/activate`,
 * `deactivate`), answers each action with the JSON the service gives (error 0, status, SSID,
 * password, pairing prefix, peers count) and records the paths called; it opens no network.
 * Start: `java -cp target/classes stubs.hotspot.HotspotServiceStandIn [port]` (default 8447).
 */
public class HotspotServiceStandIn {

	private static HotspotServiceStandIn running;

	private final HttpServer server;

	private final List<String> received = new CopyOnWriteArrayList<>();

	private volatile boolean active;

	private volatile boolean wifiDirect;

	private HotspotServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/hotspot/ws/", exchange -> {
			String action = exchange.getRequestURI().getPath().substring("/hotspot/ws/".length());
			received.add(exchange.getRequestURI().toString());
			if (action.equals("start")) {
				active = true;
			} else if (action.equals("stop")) {
				active = false;
			} else if (action.startsWith("wifidirect/")) {
				wifiDirect = action.equals("wifidirect/activate") || (wifiDirect && !action.equals("wifidirect/deactivate"));
			}
			String json = action.equals("wifidirect/status")
					? "{\"error\":0,\"canBeActivated\":true,\"active\":" + wifiDirect + ",\"connected\":false}"
					: "{\"error\":0,\"status\":\"" + (active ? "wlan_hosted_network_active" : "wlan_hosted_network_idle")
							+ "\",\"ssid\":\"inSign-Hotspot\",\"password\":\"hotspot-pw1\",\"prefix\":\"7\",\"wifiDirectMode\":" + wifiDirect
							+ ",\"peersCount\":0}";
			byte[] answer = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** Starts the stand-in on the port, or returns the one already running in this JVM. */
	public static synchronized HotspotServiceStandIn start(int port) throws IOException {
		if (running == null) {
			running = new HotspotServiceStandIn(port);
		}
		return running;
	}

	/** The paths and queries called so far, oldest first. */
	public List<String> getReceived() {
		return received;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8447);
		System.out.println("Hotspot service stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "8447"));
	}
}
