/*
 * Tests the IDoc receive job and IDocConsumer against IDoc XML files placed in a temporary SAP
 * directory, named by the sap.dir system property. The first test runs the consume action through
 * the runner twice and checks the count, the output file names, and which files stay waiting. The
 * other tests build a consumer directly with an empty handleRequest. They check how checkToConsume
 * reads the selection message, how errorAcceptance decides on server exceptions, and how selection
 * fields pick IDocs.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.Runner;

/**
 * The IDoc receive job and its IDocConsumer, against the SAP stand-in's outbound IDocs.
 */
class IDocConsumerTest {

	@TempDir
	Path dir;

	@BeforeEach
	void sapDir() {
		// Set before each test, so the SAP side reads and writes under that test's own directory.
		System.setProperty("sap.dir", dir.resolve("sap").toString());
	}

	/**
	 * Writes an IDoc waiting for dispatch, named after its DOCNUM.
	 */
	private void waiting(String docnum, String port, String partner) throws Exception {
		// A file in sap/outbound is a waiting IDoc. Its RCVPOR and RCVPRN decide which selections
		// match it, and BELNR repeats the DOCNUM so that output can be traced back.
		Path outbound = Files.createDirectories(dir.resolve("sap/outbound"));
		Files.writeString(outbound.resolve(docnum + ".xml"), "<ORDERS05><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\">"
				+ "<DOCNUM>" + docnum + "</DOCNUM><IDOCTYP>ORDERS05</IDOCTYP><RCVPOR>" + port + "</RCVPOR>"
				+ "<RCVPRT>LS</RCVPRT><RCVPRN>" + partner + "</RCVPRN></EDI_DC40>"
				+ "<E1EDK01 SEGMENT=\"1\"><BELNR>" + docnum + "</BELNR></E1EDK01></IDOC></ORDERS05>");
	}

	private String[] names(String folder) {
		// Returns only XML names, sorted, so index 0 is the lowest name; a folder that does not
		// exist makes list return null and the sort throw.
		String[] names = dir.resolve(folder).toFile().list((d, name) -> name.endsWith(".xml"));
		Arrays.sort(names);
		return names;
	}

	@Test
	void receiveJobWritesTheMatchingIDocsAndEndsOnceAllHaveCome() throws Exception {
		waiting("0000000000000001", "XDIPORT", "XDI");
		waiting("0000000000000002", "XDIPORT", "XDI");
		// Port OTHER does not match SAP_RECEIVER_PORT XDIPORT, so this IDoc must stay waiting.
		waiting("0000000000000003", "OTHER", "XDI");
		// Map.of takes at most ten pairs, hence the second putAll.
		Map<String, String> parameters = new HashMap<>(Map.of("SAP_CLIENT", "001", "SAP_SYSTEM", "00", "SAP_HOST",
				"localhost", "SAP_USER", "DEVELOPER", "SAP_PASSWORD", "secret", "SAP_GATEWAY", "sapgw00", "SAP_PROG_ID",
				"XDI_IDOC", "SAP_IDOCTYP", "ORDERS05", "SAP_RECEIVER_PORT", "XDIPORT"));
		parameters.putAll(Map.of("SAP_RECEIVER_PARTNER_TYPE", "LS", "SAP_SERVER_TIMEOUT", "20000", "OUT_FILE_NAME",
				dir.resolve("out/idoc_*.xml").toString()));
		long start = System.currentTimeMillis();
		// Two matching IDocs arrive, and the run ends well before the 20000 ms SAP_SERVER_TIMEOUT
		// because it stops once the selected count has come.
		assertEquals(2L, Runner.run(SapIdocConsumeActionCodeI.class.getName(), parameters, null).get("SAP_NB_CONSUMED_IDOC"));
		assertTrue(System.currentTimeMillis() - start < 10000);
		String[] received = names("out");
		assertEquals(2, received.length);
		String all = Files.readString(dir.resolve("out/" + received[0])) + Files.readString(dir.resolve("out/" + received[1]));
		assertTrue(all.contains("<BELNR>0000000000000001</BELNR>") && all.contains("<BELNR>0000000000000002</BELNR>"), all);
		// Output names replace the * with 24 upper-case hex digits.
		assertTrue(received[0].matches("idoc_[0-9A-F]{24}\\.xml"), received[0]);
		// Consumed files leave sap/outbound; only the IDoc for port OTHER remains.
		assertArrayEquals(new String[] { "0000000000000003.xml" }, names("sap/outbound"));

		// A second run selects nothing and returns 0 at once, writing no new file.
		assertEquals(0L, Runner.run(SapIdocConsumeActionCodeI.class.getName(), parameters, null).get("SAP_NB_CONSUMED_IDOC"));
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals(2, names("out").length);
	}

	/**
	 * The empty handleRequest writes nothing for received IDocs, and a 300 ms timeout keeps the
	 * server runs in these tests short.
	 */
	private IDocConsumer consumer(String gateway, int errorAcceptance) {
		IDocConsumer consumer = new IDocConsumer("localhost", "001", "00", "DEVELOPER", "secret", "1", gateway,
				"XDI_IDOC", dir.toFile(), "idoc_*.xml", errorAcceptance) {
			@Override
			public void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList, int status,
					Throwable throwable) {
			}
		};
		consumer.setTimeout(300);
		consumer.setIDOCTYP("ORDERS05");
		consumer.setRCVPOR("XDIPORT");
		consumer.setRCVPRT("LS");
		return consumer;
	}

	@Test
	void checkToConsumeReadsTheSelectedCountOfRseout00() {
		IDocConsumer consumer = consumer("sapgw00", -1);
		// A count is taken only when it is quoted just before IDocs selected. Dot and comma
		// separators are dropped, e.g. '1.234' and '1,234' both give 1234, and surrounding spaces
		// are allowed.
		assertTrue(consumer.checkToConsume("'2' IDocs selected"));
		assertEquals(2, consumer.toConsume);
		assertTrue(consumer.checkToConsume(" '1.234' IDocs selected "));
		assertEquals(1234, consumer.toConsume);
		assertTrue(consumer.checkToConsume("'1,234' IDocs selected"));
		assertEquals(1234, consumer.toConsume);
		assertFalse(consumer.checkToConsume("No IDoc is ready for processing"));
		assertFalse(consumer.checkToConsume("2 IDocs selected"));
	}

	/**
	 * A wrong gateway gives one server exception: -2 always throws it, -1 only logs it, and a
	 * number N throws once more than N came.
	 */
	@Test
	void serverExceptionsAreThrownAsErrorAcceptanceSays() {
		// The thrown SQLException wraps the server exception, whose message names the unreachable
		// gateway.
		SQLException thrown = assertThrows(SQLException.class, () -> consumer("sapgw99", -2).start());
		assertTrue(thrown.getCause().getMessage().contains("sapgw99"), thrown.getCause().getMessage());
		assertDoesNotThrow(() -> consumer("sapgw99", -1).start());
		// One exception is more than the 0 allowed, so start throws; with 1 allowed it does not
		// throw.
		assertThrows(SQLException.class, () -> consumer("sapgw99", 0).start());
		assertDoesNotThrow(() -> consumer("sapgw99", 1).start());
	}

	/**
	 * addParam quotes character values (doubling a quote inside), makes a range of a single DOCNUM
	 * or RCVPRN, keeps a range that the value brings (after a space), and leaves out empty values.
	 */
	@Test
	void selectionLinesPickTheWaitingIDocs() throws Exception {
		for (int i = 1; i <= 4; i++) {
			waiting("000000000000000" + i, "XDIPORT", "P" + i);
		}
		IDocConsumer consumer = consumer("sapgw00", -2);
		consumer.setEnableConsumation(true);
		consumer.setTimeout(5000);
		// The DOCNUM range 2 to 4 combined with RCVPRN P3 matches only IDoc 3, which is consumed
		// and moved to sap/outbound/sent.
		consumer.setDOCNUM(" BETWEEN 2 AND 4");
		consumer.setRCVPRN("P3");
		consumer.setQUEUE("");
		consumer.start();
		assertEquals(1, consumer.toConsume);
		assertArrayEquals(new String[] { "0000000000000003.xml" }, names("sap/outbound/sent"));

		consumer = consumer("sapgw00", -2);
		consumer.setEnableConsumation(true);
		// A single DOCNUM 4 selects IDoc 4 alone, leaving IDocs 1 and 2 of the first four waiting.
		consumer.setDOCNUM("4");
		consumer.start();
		assertEquals(1, consumer.toConsume);
		assertEquals(2, new File(dir.toFile(), "sap/outbound").list((d, name) -> name.endsWith(".xml")).length);

		// a quote in a character value stays inside its literal
		waiting("0000000000000005", "XDI'PORT", "P5");
		consumer = consumer("sapgw00", -2);
		consumer.setEnableConsumation(true);
		consumer.setRCVPOR("XDI'PORT");
		consumer.start();
		// IDocs 1 and 2 still wait on XDIPORT, so a count of 1 shows the selection matched
		// XDI'PORT alone.
		assertEquals(1, consumer.toConsume);
	}
}
