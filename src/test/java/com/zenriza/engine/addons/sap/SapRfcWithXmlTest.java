/*
 * Tests SapRfcWithXml directly. xmlStringToSapJco turns an XML attribute value into a JCo value
 * for a field type, and sapJcoObjectToXmlString prints it back, with the text depending on the
 * data type converter given. The second test logs on through a connect action and runs a call that
 * fails. It then runs another function on the same destination and reads sap.log to see how that
 * function ended.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;
import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.Runner;
import standin.sap.SapSystem;

/**
 * xmlStringToSapJco and sapJcoObjectToXmlString: an XML value set into a field of each JCo type
 * and printed back by the data type provider; and the context of a call that fails.
 */
class SapRfcWithXmlTest {

	@TempDir
	Path dir;

	/**
	 * Builds a SapRfcWithXml for root element root whose invocation and statistics callbacks do
	 * nothing, so tests can call its conversions and readAndWriteFile without a job around it.
	 */
	private static SapRfcWithXml rfc(AbstractDataTypeConverter converter) {
		return new SapRfcWithXml("root", converter) {
			protected void handleEndInvocation() {
			}

			protected void handleStatistics(int invocations, int importFields, int exportFields) {
			}

			protected void handleStartInvocation() {
			}
		};
	}

	/**
	 * Finds the field's index by name, sets the converted value, then prints it back from the same
	 * record and index. A name the record lacks makes getName fail once the scan passes the last
	 * field.
	 */
	private static String roundTrip(SapRfcWithXml rfc, JCoRecord record, String field, String xml) throws Exception {
		JCoMetaData md = record.getMetaData();
		int index = 0;
		while (!md.getName(index).equals(field)) {
			index++;
		}
		record.setValue(field, rfc.xmlStringToSapJco(xml, md.getType(index)));
		return rfc.sapJcoObjectToXmlString(record, index, md.getType(index));
	}

	@Test
	void eachTypeConvertsBothWays() throws Exception {
		JCoStructure struct = SapSystem.functionTemplate("STFC_STRUCTURE").getFunction().getImportParameterList()
				.getStructure("IMPORTSTRUCT");
		JCoTable items = SapSystem.functionTemplate("Z_SUM_AMOUNTS").getFunction().getTableParameterList()
				.getTable("ITEMS");
		items.appendRow();
		SapRfcWithXml xml = rfc(new XmlDataTypeProvider());
		// With the XML provider each value must come back unchanged. RFCINT1 200 lies above the
		// signed byte range, and RFCINT2 is negative.
		for (String[] c : new String[][] { { "RFCFLOAT", "1.5" }, { "RFCCHAR2", "AB" }, { "RFCINT1", "200" },
				{ "RFCINT2", "-12" }, { "RFCINT4", "123456" }, { "RFCHEX3", "AQID" }, { "RFCDATE", "2024-01-31" },
				{ "RFCTIME", "12:30:05" } }) {
			assertEquals(c[1], roundTrip(xml, struct, c[0], c[1]), c[0]);
		}
		// The XML provider pads POSNR to six digits and AMOUNT to two decimals on the way out, so
		// these values differ from what went in.
		assertEquals("000010", roundTrip(xml, items, "POSNR", "10"));
		assertEquals("100.50", roundTrip(xml, items, "AMOUNT", "100.5"));
		assertEquals("a note", roundTrip(xml, items, "NOTE", "a note"));
		SapRfcWithXml abap = rfc(new ABAPDataTypeProvider());
		// The ABAP provider prints dates and times in compact form: 2024-01-31 becomes 20240131
		// and 12:30:05 becomes 123005.
		assertEquals("20240131", roundTrip(abap, struct, "RFCDATE", "2024-01-31"));
		assertEquals("123005", roundTrip(abap, struct, "RFCTIME", "12:30:05"));
		// an initial date gives no value, so no attribute; a value that is no number fails
		struct.clear();
		assertNull(xml.sapJcoObjectToXmlString(struct, 9, JCoMetaData.TYPE_DATE));
		assertThrows(NumberFormatException.class, () -> xml.xmlStringToSapJco("x", JCoMetaData.TYPE_INT));
	}

	/**
	 * A call that fails still ends its context, so the next call outside one is rolled back at its
	 * end.
	 */
	@Test
	void failingCallEndsItsContext() throws Exception {
		// Points sap.dir at this test's own TempDir, where sap.log is read below.
		System.setProperty("sap.dir", dir.toString());
		SapAbstractActionCodeI action = new SapAbstractActionCodeI("connect", true);
		Runner.run(action, SapAbapExecuteActionCodeITest.logon(), null);
		// Connects under the name rfc-context; the finally block removes those properties whatever
		// the outcome.
		JCoDestination destination = SapAbstractActionCodeI.connect(action, "rfc-context");
		try {
			SapRfcWithXml rfc = rfc(new XmlDataTypeProvider());
			rfc.initMetaData(new ByteArrayInputStream("<b defType='com.stambia.appl.sap.bapi'/>".getBytes()));
			rfc.setDestination(destination);
			String in = "<root xmlns:md='http://www.stambia.com/md'><c md:defType='com.stambia.appl.sap.bapi' "
					+ "md:abapName='RFC_ABAP_INSTALL_AND_RUN'><t md:defType='com.stambia.appl.sap.bapi.tableContainer'>"
					+ "<PROGRAM md:defType='com.stambia.appl.sap.bapi.table' LINE='SUBMIT RSEOUT00 AND RETURN.'/></t></c></root>";
			// RSEOUT00 finds no IDoc ready, so the call fails and reaches the test as a
			// JCoException carrying that message.
			assertEquals("No IDoc is ready for processing", assertThrows(JCoException.class, () -> rfc.readAndWriteFile(
					new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)), new ByteArrayOutputStream())).getMessage());
			// A second call made directly on the destination. The log must end with its rollback,
			// so that line belongs to ZAFTER and not to the failing call.
			JCoFunction run = destination.getRepository().getFunction("RFC_ABAP_INSTALL_AND_RUN");
			run.getTableParameterList().getTable("PROGRAM").appendRow();
			run.getTableParameterList().getTable("PROGRAM").setValue("LINE", "REPORT ZAFTER.");
			run.execute(destination);
			String log = Files.readString(dir.resolve("sap.log"));
			assertTrue(log.endsWith("ROLLBACK: program ZAFTER (the context ended without a commit)" + System.lineSeparator()), log);
		} finally {
			JCOProvider.getInstance().removeDestinationProperties("rfc-context");
		}
	}
}
