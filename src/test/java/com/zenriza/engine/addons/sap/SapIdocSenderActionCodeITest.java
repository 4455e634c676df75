/*
 * Runs SapIdocSenderActionCodeI through Runner on an IDoc-XML file of ORDERS05 orders. It checks
 * what arrives in the inbound folder under the sap.dir system property, which each test points
 * into its own temporary directory. order builds one IDoc with a control record, a header, a date
 * and two items; send writes the file and the logon parameters; inbound reads back each stored
 * file. One test sends with the two accepted commit numbers, and the other checks that an unknown
 * segment or any other commit number fails with nothing stored.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.Runner;

/**
 * The IDoc send job, run as the engine stand-in's runner runs it, against the SAP stand-in.
 */
class SapIdocSenderActionCodeITest {

	@TempDir
	Path dir;

	/**
	 * Set before each test, so IDocs stored by one test never show up in another test's inbound
	 * folder.
	 */
	@BeforeEach
	void sapDir() {
		System.setProperty("sap.dir", dir.resolve("sap").toString());
	}

	/**
	 * Material numbers are MAT- plus belnr plus the item number, so order("4500001") has items
	 * MAT-450000110 and MAT-450000120.
	 */
	static String order(String belnr) {
		String items = "";
		for (String item : new String[] { "10", "20" }) {
			items += "<E1EDP01 SEGMENT=\"1\"><POSEX>0000" + item + "</POSEX><MENGE>1.000</MENGE><MENEE>PCE</MENEE>"
					+ "<E1EDP19 SEGMENT=\"1\"><QUALF>001</QUALF><IDTNR>MAT-" + belnr + item + "</IDTNR></E1EDP19></E1EDP01>";
		}
		return "<IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><TABNAM>EDI_DC40</TABNAM><IDOCTYP>ORDERS05</IDOCTYP>"
				+ "<MESTYP>ORDERS</MESTYP></EDI_DC40><E1EDK01 SEGMENT=\"1\"><ACTION>000</ACTION><BELNR>" + belnr
				+ "</BELNR></E1EDK01><E1EDK03 SEGMENT=\"1\"><IDDAT>002</IDDAT><DATUM>20240315</DATUM></E1EDK03>" + items
				+ "</IDOC>";
	}

	private Map<String, Object> send(String idocs, String commitNb) throws Exception {
		Path file = dir.resolve("in.xml");
		Files.writeString(file, "<ORDERS05>" + idocs + "</ORDERS05>");
		// Copied into a HashMap because Map.of is immutable and the commit number is added only
		// when given. With null the parameter stays unset.
		Map<String, String> parameters = new HashMap<>(Map.of("SAP_CLIENT", "001", "SAP_SYSTEM", "00", "SAP_HOST",
				"localhost", "SAP_USER", "DEVELOPER", "SAP_PASSWORD", "secret", "IN_FILE_NAME", file.toString()));
		if (commitNb != null) {
			parameters.put("SAP_IDOC_TRANSACTION_COMMIT_NB", commitNb);
		}
		return Runner.run(SapIdocSenderActionCodeI.class.getName(), parameters, null);
	}

	private String[] inbound() throws IOException {
		// listFiles gives null when the folder does not exist, as when nothing was ever stored;
		// that counts as zero files.
		File[] files = dir.resolve("sap/inbound").toFile().listFiles();
		String[] texts = new String[files == null ? 0 : files.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = Files.readString(files[i].toPath());
		}
		return texts;
	}

	@Test
	void sendsEachIDocWithItsSegmentsInOneOrOneTransactionPerIDoc() throws Exception {
		send(order("4500001") + order("4500002"), "-1");
		send(order("4500003") + order("4500004"), "1");
		String[] stored = inbound();
		// Four files for four IDocs: each IDoc is stored in its own file, whether a send committed
		// both in one transaction (-1) or one per IDoc (1).
		assertEquals(4, stored.length);
		String all = String.join("", stored);
		for (int belnr = 4500001; belnr <= 4500004; belnr++) {
			assertTrue(all.contains("<BELNR>" + belnr + "</BELNR>"), all);
			assertTrue(all.contains("<IDTNR>MAT-" + belnr + "20</IDTNR>"), all);
		}
		for (String idoc : stored) {
			// Splitting on the tag gives one piece more than it has occurrences, so 2 means
			// exactly two E1EDP19 segments, one per item.
			assertEquals(2, idoc.split("<E1EDP19 ").length - 1, idoc);
			assertTrue(idoc.contains("<DATUM>20240315</DATUM>"), idoc);
		}
	}

	@Test
	void refusesAnUnknownSegmentAndAnyCommitNumberButMinusOneAndOne() throws Exception {
		String unknown = assertThrows(EngineExceptionI.class,
				() -> send(order("4500001").replace("E1EDK03", "E1EDK99"), null)).getMessage();
		assertTrue(unknown.contains("E1EDK99"), unknown);
		assertEquals(0, inbound().length);

		// The expected message is the parameter name framed by two message texts.
		String commit = Messages.getString("SapIdocSenderActionCodeI.4") + "SAP_IDOC_TRANSACTION_COMMIT_NB"
				+ Messages.getString("SapIdocSenderActionCodeI.5");
		// 5, 0 and -2 all fail with the same message, and none of them stores anything.
		for (String commitNb : new String[] { "5", "0", "-2" }) {
			assertEquals(commit, assertThrows(EngineExceptionI.class, () -> send(order("1"), commitNb)).getMessage());
		}
		assertEquals(0, inbound().length);
	}
}
