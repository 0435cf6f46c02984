package de.is2.sign.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

import de.is2.insign.embedded.ServerTestSupport;
import de.is2.insign.embedded.ServerTestSupport.Response;
import de.is2.sign.controller.AdminJobsTest;
import stubs.accounting.AccountingCentralStandIn;

/**
 * Accounting through the running program: the report of the Auswertung user and the scheduled
 * transmission to the central server, here the loopback stand-in.
 */
public class AccountingJobsTest {

	/**
	 * Basic credentials as "user:password". ServerTestSupport uses them for the admin-only calls.
	 */
	private static final String ADMIN = "admin:admin";

	@BeforeClass
	public static void usageOfTwoClients() throws Exception {
		// Set before any call, so that code in this JVM that reads this property looks in the test
		// configuration directory under target.
		System.setProperty("INSIGN_CONFIG_LOCATION", new java.io.File("target/test-config").getAbsolutePath());
		String insert = "insert into AUSWERTUNG (ID,USERID,MANDANTENID,EVENT,DOCCOUNT,SIGNCOUNT,TIMESTAMP) values ";
		String sql = insert + "('acc1','max1','mandantA','Erstellung',2,0,CURRENT_TIMESTAMP);" + insert
				+ "('acc2','max2','mandantA','AushaendigenFertig',1,3,CURRENT_TIMESTAMP);" + insert
				+ "('acc3','max3','mandantB','Abschliessen',1,1,CURRENT_TIMESTAMP)";
		Response r = ServerTestSupport.call("POST", "/admin/executeSQL", ADMIN, "application/x-www-form-urlencoded",
				("statement=" + URLEncoder.encode(sql, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		// Each of the three inserts adds one row, so the SQL answer must report "1 rows affected".
		// The contains check passes as soon as any statement reports it.
		assertTrue(r.body, r.body.contains("1 rows affected"));
	}

	@Test
	public void reportIsASignedPdfWithOneWorkbookPerClient() throws Exception {
		String today = LocalDate.now().toString();
		String from = LocalDate.now().minusDays(3).toString();
		// The window runs from three days ago to today, so it covers the rows inserted with
		// CURRENT_TIMESTAMP.
		Response pdf = ServerTestSupport.call("GET", "/auswertung/accountingxls?start=" + from + "&end=" + today, "auswertung:auswertung", null, null);
		assertEquals(200, pdf.status);
		assertTrue(pdf.body.startsWith("%PDF"));
		// The report is one PDF with one attached workbook per client. The two mandant names from
		// the setup rows must both appear as file names inside it.
		assertTrue(pdf.body.contains("inSign-Auswertung-mandantA.xls") && pdf.body.contains("inSign-Auswertung-mandantB.xls"));
		// A signature field is written either with or without a space after /FT, so both spellings
		// count as a signed PDF.
		assertTrue(pdf.body.contains("/FT/Sig") || pdf.body.contains("/FT /Sig"));
		// The report belongs to the Auswertung user only, so the admin must get an error status.
		assertTrue(ServerTestSupport.call("GET", "/auswertung/accountingxls?start=" + from + "&end=" + today, ADMIN, null, null).status >= 400);
	}

	@Test
	public void validationNamesMissingAndTooLongPeriods() throws Exception {
		String user = "auswertung:auswertung";
		// A valid one-month period gives empty warning and error lists, compared as the exact JSON
		// string.
		assertEquals("{\"warnings\":[],\"errors\":[]}", ServerTestSupport.call("GET", "/auswertung/validate?start=2026-01-01&end=2026-02-01", user, null, null).body);
		assertTrue(ServerTestSupport.call("GET", "/auswertung/validate?start=&end=2026-02-01", user, null, null).body.contains("Startdatum"));
		// A two-year period, from 2024-01-01 to 2026-01-01, must be refused with a message naming
		// the one-year limit.
		assertTrue(ServerTestSupport.call("GET", "/auswertung/validate?start=2024-01-01&end=2026-01-01", user, null, null).body.contains("ein Jahr"));
		// When the start is after the end, the errors array must hold at least one non-empty
		// message.
		assertTrue(ServerTestSupport.call("GET", "/auswertung/validate?start=2026-02-01&end=2026-01-01", user, null, null).body.matches(".*\"errors\":\\[\".+"));
	}

	@Test
	public void scheduledTransmissionReachesTheCentralServer() throws Exception {
		AccountingCentralStandIn central = AccountingCentralStandIn.start(0);
		String appdata = ServerTestSupport.call("GET", "/admin/appdata", ADMIN, null, null).body;
		// The positions of the two keys in the appdata list give the configurationElement indices
		// that save posts to.
		int url = AdminJobsTest.indexOfKey(appdata, "accounting.url");
		int cron = AdminJobsTest.indexOfKey(appdata, "accounting.transmission.cronexpression");
		// The Quartz-style expression "* * * * * ?" fires every second, so the transmission runs
		// almost at once.
		save(url, "http://127.0.0.1:" + central.getPort() + "/", cron, "* * * * * ?");
		try {
			// Polls for at most 40 × 250 ms = 10 s, and stops early once a body naming mandantB
			// has arrived.
			for (int i = 0; i < 40 && !received(central, "mandantB"); i++) {
				Thread.sleep(250);
			}
		} finally {
			// In finally, so that a failed wait still puts back the daily 02:00 schedule and later
			// tests do not keep sending.
			save(url, "http://127.0.0.1:" + central.getPort() + "/", cron, "0 0 2 * * ?");
		}
		// The payload for mandantA must carry the previous month as a number, the current month
		// value minus one; in March that is 2. On failure, all received requests are printed.
		assertTrue(central.getReceived().toString(), received(central, "\"mandantenID\":\"mandantA\",\"month\":" + (LocalDate.now().getMonthValue() - 1)));
		assertTrue(received(central, "\"vorgaengeAbgeschlossen\":1"));
		// The central server must be called with HTTP Basic authentication.
		assertTrue(central.getReceived().get(0).authorization.startsWith("Basic "));
	}

	private static boolean received(AccountingCentralStandIn central, String part) {
		return central.getReceived().stream().anyMatch(r -> r.body.contains(part));
	}

	private static void save(int first, String firstValue, int second, String secondValue) throws Exception {
		// The admin form binds configurationElement[i].value to the i-th configuration entry. Both
		// values are URL-encoded because the URL and cron contain ':', '/', '*' and spaces.
		String form = "configurationElement[" + first + "].value=" + URLEncoder.encode(firstValue, "UTF-8") + "&configurationElement[" + second
				+ "].value=" + URLEncoder.encode(secondValue, "UTF-8");
		Response r = ServerTestSupport.call("POST", "/admin", ADMIN, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		// The admin save answers with JSON; "error":0 means both values were taken.
		assertTrue(r.body, r.body.contains("\"error\":0"));
	}
}
