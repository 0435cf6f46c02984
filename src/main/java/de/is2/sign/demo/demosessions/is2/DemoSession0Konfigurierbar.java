/*
 * Holds a fixed catalogue of nine demo PDFs as parallel static arrays exposed through static
 * getters, plus a builder for a five-document advisory set. Index i in docName, doc, mustberead,
 * mustbesigned and allowFormEditing describes the same document, so all five arrays must keep the
 * same length and order. getBeratungBU creates new JSONConfigureDocument objects on each call and
 * gives them IDs taken from the current time. As a session, it reports order 0 and replaces the
 * view list inherited from Demos with null.
 */
package de.is2.sign.demo.demosessions.is2;

import de.is2.sign.aufrufer.model.demosessions.DemoSession;
import de.is2.sign.service.rest.json.JSONConfigureDocument;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DemoSession0Konfigurierbar extends Demos {


	// die folgenden Arrays werden über die entsprechenden Getter angesprochen
	private static final String[] docName = new String[] { "Antrag BU", "Einheitsantrag KV", "SEPA-Lastschriftmandat",
			"Leistungsausschluss KV", "Musterantrag",
			"VVG-Verbraucherinformationen", "Generali Antrag FR13", "Antrag Pflegerente",
			"RheinEnergie Testdokument" };
	/**
	 * Relative resource paths. Entry i is the file shown under docName[i].
	 */
	private static final String[] doc = new String[] { "demosessions/is2/Antrag Nürnberger BU.pdf",
			"demosessions/is2/Antrag KV.pdf", "demosessions/is2/SEPA Lastschriftmandat.pdf",
			"demosessions/is2/Hallesche - Leistungsausschluss.pdf", "demosessions/is2/Musterantrag.pdf",
			"demosessions/is2/Verbraucherinformationen VVG.pdf", "demosessions/is2/Generali_Antrag_FR_13.pdf",
			"demosessions/is2/Pflegerente.pdf", "demosessions/is2/RheinEnergieTestdokument.pdf" };
	/**
	 * Only the VVG consumer information entry is marked must-be-read, and it is also the only
	 * entry whose mustbesigned value is false.
	 */
	private static final boolean[] mustberead = new boolean[] { false, // Antrag BU
			false, // Einheitsantrag KV
			false, // SEPA-Lastschriftmandat
			false, // Leistungsausschluss KV
			false, // Musterantrag
			true, // VVG-Verbraucherinformationen
			false, // Generali Antrag FR13
			false, // Antrag Pflegerente
			false }; // RheinEnergie Testdokument

	private static final boolean[] mustbesigned = new boolean[] { true, // Antrag BU
			true, // Einheitsantrag KV
			true, // SEPA-Lastschriftmandat
			true, // Leistungsausschluss KV
			true, // Musterantrag
			false, // VVG-Verbraucherinformationen
			true, // Generali Antrag FR13
			true, // Antrag Pflegerente
			true }; // RheinEnergie Testdokument

	/**
	 * Uses boxed Boolean, unlike the two boolean arrays above. The VVG and FR13 entries are the
	 * only two set to false.
	 */
	private static final Boolean[] allowFormEditing = new Boolean[] { true, // Antrag BU
			true, // Einheitsantrag KV
			true, // SEPA-Lastschriftmandat
			true, // Leistungsausschluss KV
			true, // Musterantrag
			false, // VVG-Verbraucherinformationen
			false, // Generali Antrag FR13
			true, // Antrag Pflegerente
			true }; // RheinEnergie Testdokument

	// Dokumente der Beratung BU; die IDs bestehen aus dem aktuellen Zeitstempel und einer laufenden Nummer
	public static List<JSONConfigureDocument> getBeratungBU() {
		List<JSONConfigureDocument> docs = new ArrayList<JSONConfigureDocument>();

		// The time is read once, so all five IDs share one prefix, and the suffix digit is
		// appended as text. For example, time 1234 gives the IDs "12341" to "12345". Two calls in
		// the same millisecond therefore produce identical IDs.
		long time = new GregorianCalendar().getTimeInMillis();

		JSONConfigureDocument allgBedingungen = new JSONConfigureDocument();

		allgBedingungen.setId(time + "1");
		allgBedingungen.setDisplayname("Allgemeine Bedingungen");
		allgBedingungen.setAllowFormEditing(false);
		allgBedingungen.setMustberead(true);
		allgBedingungen.setAdditionalInfo("demosessions/is2/Allgemeine Bedingungen.pdf");

		docs.add(allgBedingungen);

		JSONConfigureDocument angebot = new JSONConfigureDocument();

		angebot.setId(time + "2");
		angebot.setDisplayname("Angebot");
		angebot.setAllowFormEditing(false);
		angebot.setMustberead(true);
		angebot.setAdditionalInfo("demosessions/is2/Angebot.pdf");

		docs.add(angebot);

		JSONConfigureDocument antrag = new JSONConfigureDocument();

		antrag.setId(time + "3");
		antrag.setDisplayname("Antrag");
		antrag.setAllowFormEditing(true);
		// Antrag and Beratungsdokumentation never call setMustberead, so they keep whatever
		// default JSONConfigureDocument holds.
		antrag.setAdditionalInfo("demosessions/is2/Antrag.pdf");

		docs.add(antrag);

		JSONConfigureDocument beratungsDoku = new JSONConfigureDocument();

		beratungsDoku.setId(time + "4");
		beratungsDoku.setDisplayname("Beratungsdokumentation");
		beratungsDoku.setAllowFormEditing(true);
		beratungsDoku.setAdditionalInfo("demosessions/is2/Beratungsdokumentation.pdf");

		docs.add(beratungsDoku);

		JSONConfigureDocument vvg = new JSONConfigureDocument();

		vvg.setId(time + "5");
		vvg.setDisplayname("Verbraucherinformationen VVG");
		vvg.setAllowFormEditing(false);
		vvg.setMustberead(true);
		vvg.setAdditionalInfo("demosessions/is2/Verbraucherinformationen VVG.pdf");

		docs.add(vvg);

		return docs;
	}

	public DemoSession0Konfigurierbar() {
	}

	public DemoSession0Konfigurierbar(JSONConfigureSession cfg) {
	}

	@Override
	public int getOrder() {
		// The lowest order value among these demo sessions; the others use 200 to 250.
		return 0;
	}

	@Override
	public DemoSession.Views[] getViews() {
		// Replaces the DEMOS-only list from Demos with null.
		return null;
	}

	public static String[] getDocName() {
		// Returns the static array itself rather than a copy, so a write by any caller changes the
		// catalogue for every instance.
		return docName;
	}

	/**
	 * @return the doc
	 */
	public static String[] getDoc() {
		return doc;
	}

	/**
	 * @return the mustberead
	 */
	public static boolean[] getMustberead() {
		return mustberead;
	}

	/**
	 * @return the mustbesigned
	 */
	public static boolean[] getMustbesigned() {
		return mustbesigned;
	}

	/**
	 * @return the allowFormEditing
	 */
	public static Boolean[] getAllowFormEditing() {
		return allowFormEditing;
	}
}
