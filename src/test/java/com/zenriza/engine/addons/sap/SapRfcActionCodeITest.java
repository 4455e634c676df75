/*
 * Runs SapRfcActionCodeI through Runner on an XML file of two function calls and checks the output
 * file, the returned statistics and the failures. MD is the metadata handed to the runner and
 * declares the ITEMS table. IN calls STFC_CHANGING with two import parameters and Z_SUM_AMOUNTS
 * with two ITEMS rows. run writes the input to in.xml, merges the logon parameters with any extra
 * name=value pairs, and returns the statistics map.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.Runner;

/**
 * The RFC job as the runner drives it: results where the input stood, statistics, and failures
 * that leave no output file.
 */
class SapRfcActionCodeITest {
	private static final String MD = "<b defType='com.stambia.appl.sap.bapi'><t defType='com.stambia.appl.sap.bapi."
			+ "tableContainer'><t defType='com.stambia.appl.sap.bapi.table' name='ITEMS'/></t></b>";
	/**
	 * The first call's name is in lower case and the second row has no NOTE. The output checked
	 * below shows that both calls still run and that the missing NOTE stays absent.
	 */
	private static final String IN = "<calls xmlns:md='http://www.stambia.com/md'>"
			+ "<call md:defType='com.stambia.appl.sap.bapi' md:abapName='stfc_changing'><p md:defType="
			+ "'com.stambia.appl.sap.bapi.importParameterContainer' START_VALUE='40' COUNTER='2'/></call>"
			+ "<call md:defType='com.stambia.appl.sap.bapi' md:abapName='Z_SUM_AMOUNTS'>"
			+ "<t md:defType='com.stambia.appl.sap.bapi.tableContainer'>"
			+ "<ITEMS md:defType='com.stambia.appl.sap.bapi.table' POSNR='10' AMOUNT='100.5' NOTE='first'/>"
			+ "<ITEMS md:defType='com.stambia.appl.sap.bapi.table' POSNR='20' AMOUNT='20.25'/></t></call></calls>";

	@TempDir
	Path dir;

	/**
	 * Entries built from more are added last, so putAll lets them replace same-named entries of
	 * the first map.
	 */
	private Map<String, Object> run(String input, String... more) throws Exception {
		Files.writeString(dir.resolve("in.xml"), input);
		List<String> parameters = List.of("SAP_ROOT_NAME=calls", "IN_FILE_NAME=" + dir.resolve("in.xml"),
				"OUT_FILE_NAME=" + dir.resolve("out.xml"));
		Map<String, String> p = SapAbapExecuteActionCodeITest.logon(parameters.toArray(new String[0]));
		p.putAll(SapAbapExecuteActionCodeITest.logon(more));
		return Runner.run(SapRfcActionCodeI.class.getName(), p, MD);
	}

	@Test
	void resultsReplaceTheInputTablesAndFollowAsExports() throws Exception {
		Map<String, Object> statistics = run(IN);
		String out = Files.readString(dir.resolve("out.xml"));
		// RESULT 42 is START_VALUE 40 plus COUNTER 2, and COUNTER comes back raised to 3.
		assertTrue(out.contains("<ExportStructures></ExportStructures><ExportParameters RESULT=\"42\" COUNTER=\"3\">"), out);
		// POSNR comes back zero-padded to six digits and AMOUNT with two decimals, while the input
		// table rows stand where they stood in the input.
		assertTrue(out.contains("<t md:defType=\"com.stambia.appl.sap.bapi.tableContainer\"><ITEMS POSNR=\"000010\" "
				+ "AMOUNT=\"100.50\" NOTE=\"first\"></ITEMS><ITEMS POSNR=\"000020\" AMOUNT=\"20.25\"></ITEMS></t>"), out);
		// TOTAL is 100.5 + 20.25 = 120.75, and COUNT is the two rows padded to six digits.
		assertTrue(out.contains("<ExportParameters TOTAL=\"120.75\" COUNT=\"000002\" SUMMARY=\"first\">"), out);
		// sent: 2 parameters and 5 columns of input rows; received: RESULT, COUNTER, 2 rows of 3
		// columns, TOTAL, COUNT and SUMMARY
		assertEquals(Map.of("SAP_RFC_INVOCATIONS", 2, "SAP_RFC_IMPORT_FIELDS", 7, "SAP_RFC_EXPORT_FIELDS", 11), statistics);
	}

	@Test
	void outputDeclaresTheEncodingItIsWrittenIn() throws Exception {
		// The ï takes one byte in ISO-8859-1 and two in UTF-8. Reading it back intact with
		// ISO-8859-1 shows the file is written in the declared encoding.
		run(IN.replace("NOTE='first'", "NOTE='f\u00efrst'"), "OUT_FILE_ENCODING=ISO-8859-1");
		String out = Files.readString(dir.resolve("out.xml"), StandardCharsets.ISO_8859_1);
		assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), out);
		assertTrue(out.contains("NOTE=\"f\u00efrst\""), out);
	}

	@Test
	void failuresLeaveNoOutputFile() throws Exception {
		// An unknown data type provider class fails with its class name appended to the message.
		assertEquals(Messages.getString("SapRfcActionCodeI.1") + "no.Provider",
				assertThrows(EngineExceptionI.class, () -> run(IN, "DATA_TYPE_PROVIDER=no.Provider")).getMessage());
		// Without an abapName the first call fails inside SapRfcWithXml, and that message is the
		// cause of the engine exception.
		assertEquals(Messages.getString("SapRfcWithXml.0"), assertThrows(EngineExceptionI.class,
				() -> run(IN.replace("md:abapName='stfc_changing'", ""))).getCause().getMessage());
		// Only in.xml remains, so neither failure left an out.xml behind.
		try (var files = Files.list(dir)) {
			assertEquals(List.of(dir.resolve("in.xml")), files.toList());
		}
	}
}
