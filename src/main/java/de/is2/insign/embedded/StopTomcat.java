/*
 * Asks a running server to stop by sending SHUTDOWN to its admin port. Up to three attempts are
 * made, and the reply is read only to wait for it. The argument gui shows a small status window
 * while this runs, and wait adds a 20-second pause. The process always exits with status 0.
 */
package de.is2.insign.embedded;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

public class StopTomcat {

	/**
	 * Matches whole arguments ignoring case, so GUI or Wait also count.
	 */
	public static boolean hasArg(String[] args, String arg) {
		for (String e : args) {
			if (e.equalsIgnoreCase(arg)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws InterruptedException {
		InSignEmbeddedUtil.initLog();
		if (hasArg(args, "gui")) {
			JWindow frame = new JWindow();
			frame.setSize(300, 30);
			frame.setAlwaysOnTop(true);
			// Offsets the window right of and below the screen centre; on 1920x1080 it lands at
			// x=1110, y=640.
			frame.setLocation(
					(Toolkit.getDefaultToolkit().getScreenSize().width + 300) / 2,
					(Toolkit.getDefaultToolkit().getScreenSize().height + 200) / 2);
			JPanel pan = new JPanel();
			pan.setBorder(new LineBorder(Color.darkGray));
			pan.setLayout(new FlowLayout());
			pan.add(new JLabel("Die Anwendung wird beendet..."));
			frame.getContentPane().add(pan, BorderLayout.CENTER);
			frame.setVisible(true);
		}

		int count = 0;
		// bis zu 3x versuchen, Tomcat runterfahren zu lassen
		InputStream instream = null;
		OutputStream outstream = null;
		Socket socket = null;
		// A successful exchange or a refused connection ends the loop at once; only other failures
		// lead to a retry, so at most three attempts are made.
		while (count < 3) {
			count++;
			try {
				String host = "localhost";
				// Adminport lesen und Anfrage senden
				int adminport = InSignEmbeddedUtil.getPortAdmin();
				socket = new Socket(host, adminport);
				socket.setSoTimeout(60000);
				instream = socket.getInputStream();
				outstream = socket.getOutputStream();
				outstream.write("SHUTDOWN\n".getBytes());
				outstream.flush();
				int len = 0;
				// Reads up to four bytes or until end of stream; a 60-second read timeout throws
				// and counts as a failed attempt.
				while (instream.read() != -1 && len < "done".length()) {
					len++;
				}
				break;
			} catch (ConnectException exp) {
				// verbindung kommt nicht zu stande -> läuft wohl schon nicht
				// mehr...
				InSignEmbeddedUtil
						.logWithTimestamp("Can't connect to Tomcat, probably not running: "
								+ exp.toString());
				break;
			} catch (Exception exp) {
				// unbekannter Fehler... also 1 Sek. warten und danach nochmal versuchen
				InSignEmbeddedUtil.logWithTimestamp("Something went wrong: "
						+ exp.toString());
				// One-second pause between retries.
				Thread.sleep(1000);
			} finally {
				closeQuietlyErsatz(outstream);
				closeQuietlyErsatz(instream);
				// These may still be null when the connection failed; the helpers swallow the
				// resulting exception.
				closeQuietlyErsatz(socket);
			}
		}

		if (hasArg(args, "wait")) {
			Thread.sleep(20000);
		}

		InSignEmbeddedUtil.logWithTimestamp("exit ok");
		System.exit(0);
	}

	/**
	 * Any exception from close, including one caused by a null argument, is ignored; the socket
	 * and input-stream overloads below work the same way.
	 */
	private static void closeQuietlyErsatz(OutputStream outstream) {
		try {
			outstream.close();
		} catch (Exception ignored) {
		}
	}

	private static void closeQuietlyErsatz(Socket socket) {
		try {
			socket.close();
		} catch (Exception ignored) {
		}
	}

	private static void closeQuietlyErsatz(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ignored) {
		}
	}
}
