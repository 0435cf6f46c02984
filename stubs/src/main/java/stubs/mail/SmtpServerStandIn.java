package stubs.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMTP server that `mail.host`/`mail.port` point at when `mail.senderclass` is
 * `org.springframework.mail.javamail.JavaMailSenderImpl` (the sender of `de.is2.sign.mail.MailingEngine`).
 * It listens on loopback, speaks plain SMTP without authentication (EHLO/HELO, MAIL, RCPT, DATA, RSET,
 * NOOP, QUIT), keeps each message as received (recipients and raw MIME text) and delivers nothing.
 * Start: `java -cp target/classes stubs.mail.SmtpServerStandIn [port]` (default 2525, the port of the
 * default `mail.port`); each message is also printed to standard output.
 */
public class SmtpServerStandIn {

	/** One message as received: envelope recipients and the raw message (headers and body). */
	public static final class Mail {
		public final List<String> recipients;
		public final String data;

		Mail(List<String> recipients, String data) {
			this.recipients = recipients;
			this.data = data;
		}

		@Override
		public String toString() {
			return recipients + "\n" + data;
		}
	}

	private static SmtpServerStandIn running;

	private final ServerSocket server;

	private final List<Mail> received = new CopyOnWriteArrayList<>();

	private SmtpServerStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> talk(s), "smtp-stand-in-client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "smtp-stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	private void talk(Socket s) {
		try (Socket socket = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream()) {
			reply(out, "220 localhost SMTP stand-in");
			List<String> recipients = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null) {
				// Commands are accepted in any order and unknown ones get 250, whereas an SMTP
				// server answers unknown commands with 500 and RCPT before MAIL with 503.
				String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
				if (cmd.equals("EHLO") || cmd.equals("HELO")) {
					reply(out, "250 localhost");
				} else if (cmd.equals("RCPT")) {
					recipients.add(line.replaceAll("(?i)^RCPT TO:\\s*<?([^>]*)>?.*$", "$1"));
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					// DATA is accepted even with no recipients, where an SMTP server refuses it.
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
					}
					Mail m = new Mail(new ArrayList<>(recipients), data.toString());
					received.add(m);
					recipients.clear();
					System.out.println("SMTP stand-in received mail for " + m.recipients);
					reply(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else if (cmd.equals("RSET")) {
					recipients.clear();
					reply(out, "250 OK");
				} else {
					// MAIL, NOOP and anything else
					reply(out, "250 OK");
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Starts the stand-in on the port (0: a free one), or returns the one already running in this JVM. */
	public static synchronized SmtpServerStandIn start(int port) throws IOException {
		if (running == null) {
			running = new SmtpServerStandIn(port);
		}
		return running;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The messages received so far, oldest first. */
	public List<Mail> getReceived() {
		return received;
	}

	public static void main(String[] args) throws Exception {
		SmtpServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 2525);
		System.out.println("SMTP stand-in listening on 127.0.0.1:" + s.getPort());
		for (int seen = 0;; Thread.sleep(500)) {
			for (; seen < s.getReceived().size(); seen++) {
				System.out.println(s.getReceived().get(seen));
			}
		}
	}
}
