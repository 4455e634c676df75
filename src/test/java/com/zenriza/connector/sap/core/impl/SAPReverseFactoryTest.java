/*
 * JUnit tests that drive SAPReverseFactory against an SAP system on localhost. One test opens a
 * connection, calls STFC_CHANGING, and walks the ORDERS05 segment tree with and without an
 * extension. The other checks how the short jco keys become JCo destination properties and that a
 * wrong password fails the logon.
 */
package com.zenriza.connector.sap.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.connector.sap.core.ISAPReverseAPI.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The design tool's calls: a connection from its short keys, a function called and IDoc types read.
 */
class SAPReverseFactoryTest {

	/**
	 * These are the short keys the factory accepts; each is mapped to a longer JCo property, e.g.
	 * jco.pwd becomes jco.client.passwd, as the second test shows.
	 */
	private static Properties props(String password) {
		Properties props = new Properties();
		props.setProperty("jco.ahost", "localhost");
		props.setProperty("jco.sysnr", "00");
		props.setProperty("jco.client", "001");
		props.setProperty("jco.user", "DEVELOPER");
		props.setProperty("jco.pwd", password);
		props.setProperty("jco.lang", "EN");
		return props;
	}

	/**
	 * Collects segment types depth first, parent before children, so the list follows the tree's
	 * nesting order.
	 */
	private static void segments(WIDocSegmentMetaData segment, List<String> types) {
		types.add(segment.getType());
		for (WIDocSegmentMetaData child : segment.getChildren()) {
			segments(child, types);
		}
	}

	@Test
	void callsAFunctionAndReadsIDocTypes() throws Exception {
		SAPReverseFactory factory = new SAPReverseFactory();
		ISAPConnection connection = factory.createConnection("reverse", props("secret"));
		ISAPReverseAPI api = factory.createAPI(connection);
		// An unknown function name yields null rather than an exception.
		assertNull(api.createFunction("NO_SUCH_FUNCTION"));
		// The lower-case name still resolves, since the calls below need a non-null function.
		IJCoFunction function = api.createFunction("stfc_changing");
		function.getImportParameterList().setValue("START_VALUE", 2);
		function.getChangingParameterList().setValue("COUNTER", 3);
		function.execute();
		IJCoParameterFieldIterator exports = function.getExportParameterList().getParameterFieldIterator();
		IJCoField result = exports.next();
		// With START_VALUE 2 and COUNTER 3 the call gives RESULT 5 and COUNTER 4, and RESULT is
		// the export list's only field.
		assertEquals("RESULT 5", result.getName() + " " + result.getString());
		assertFalse(exports.hasNext());
		assertEquals("COUNTER 4", "COUNTER " + function.getChangingParameterList().getParameterFieldIterator().nextField().getString());

		List<String> plain = new ArrayList<>();
		List<String> extended = new ArrayList<>();
		segments(api.getIDocFactory().createIDocDocument("ORDERS05").getRootSegment().getSegmentMetaData(), plain);
		segments(api.getIDocFactory().createIDocDocument("ORDERS05", "ZORDERS05").getRootSegment().getSegmentMetaData(), extended);
		assertEquals("[ORDERS05, E1EDK01, E1EDK03, E1EDP01, E1EDP19]", plain.toString());
		// The extension ZORDERS05 renames the root and adds Z1ORDER after E1EDK01, leaving every
		// basic segment in place.
		assertEquals("[ZORDERS05, E1EDK01, Z1ORDER, E1EDK03, E1EDP01, E1EDP19]", extended.toString());

		assertTrue(connection.isValid());
		connection.close();
		assertFalse(connection.isValid());
	}

	@Test
	void createConnectionMapsTheShortKeysAndLogsOn() throws Exception {
		Properties props = props("secret");
		props.setProperty("jco.mshost", "ms");
		props.setProperty("jco.r3name", "NPL");
		props.setProperty("jco.group", "PUBLIC");
		props.setProperty("jco.repositoryDest", "repo");
		props.setProperty("jco.other", "dropped");
		// the application server wins over the message server at logon
		new SAPReverseFactory().createConnection("mapped", props);
		Properties jco = Environment.getDestinationDataProvider().getDestinationProperties("mapped");
		// A TreeMap sorts the keys so the comparison does not depend on property order. jco.other
		// has no mapping and is absent, and repositoryDest maps to
		// jco.destination.repository_destination.
		assertEquals("{jco.client.ashost=localhost, jco.client.client=001, jco.client.group=PUBLIC, jco.client.lang=EN, "
				+ "jco.client.mshost=ms, jco.client.passwd=secret, jco.client.r3name=NPL, jco.client.sysnr=00, "
				+ "jco.client.user=DEVELOPER, jco.destination.repository_destination=repo}",
				new java.util.TreeMap<>(jco).toString());

		// The wrong password is thrown as a JCoException by createConnection itself, so the logon
		// happens while connecting.
		JCoException wrong = assertThrows(JCoException.class,
				() -> new SAPReverseFactory().createConnection("wrong", props("bad")));
		assertTrue(wrong.getMessage().contains("name or password incorrect"), wrong.getMessage());
	}
}
