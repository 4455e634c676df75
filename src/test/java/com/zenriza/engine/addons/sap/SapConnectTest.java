/*
 * Checks which JCo destination properties SapAbstractActionCodeI.connect registers in JCOProvider
 * for an application-server logon and for a message-server logon. It also checks that a
 * message-server logon to an unknown system fails. Each test runs a connect action through Runner
 * with logon parameters built by SapAbapExecuteActionCodeITest.logon, connects under the name
 * dest, and reads the properties back through the JCo Environment before removing them.
 */
package com.zenriza.engine.addons.sap;

import static com.sap.conn.jco.ext.DestinationDataProvider.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.zenriza.engine.addons.sap.utils.JCOProvider;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.engine.Runner;

/**
 * SapAbstractActionCodeI.connect: the properties it registers in JCOProvider for each branch, and
 * the logon at the SAP stand-in that they lead to.
 */
class SapConnectTest {

	/**
	 * Connects under dest and returns the registered properties. The finally block removes them
	 * even when connect or the assertion fails, so a later call never finds an earlier call's
	 * properties still registered.
	 */
	private static Properties connect(String... parameters) throws Exception {
		SapAbstractActionCodeI action = new SapAbstractActionCodeI("connect", true);
		Runner.run(action, SapAbapExecuteActionCodeITest.logon(parameters), null);
		try {
			assertTrue(SapAbstractActionCodeI.connect(action, "dest").isValid());
			return Environment.getDestinationDataProvider().getDestinationProperties("dest");
		} finally {
			JCOProvider.getInstance().removeDestinationProperties("dest");
		}
	}

	@Test
	void applicationServerIgnoresR3NameAndGroupAndSetsTheLanguage() throws Exception {
		Properties p = connect("SAP_LANGUAGE=EN", "SAP_R3_NAME=NPL", "SAP_GROUP=PUBLIC");
		assertEquals("localhost", p.get(JCO_ASHOST));
		assertNull(p.get(JCO_MSHOST));
		assertNull(p.get(JCO_R3NAME));
		assertNull(p.get(JCO_GROUP));
		assertEquals("EN", p.get(JCO_LANG));
		// None of these five values is passed in this test. The repository destination equals the
		// name dest given to connect.
		assertEquals("00 001 DEVELOPER secret dest", String.join(" ", p.getProperty(JCO_SYSNR), p.getProperty(JCO_CLIENT),
				p.getProperty(JCO_USER), p.getProperty(JCO_PASSWD), p.getProperty(JCO_REPOSITORY_DEST)));
	}

	@Test
	void messageServerTakesR3NameAndGroupOnlyWhenGiven() throws Exception {
		Properties p = connect("SAP_ENABLE_MS=true", "SAP_R3_NAME=NPL", "SAP_GROUP=PUBLIC");
		assertEquals("localhost", p.get(JCO_MSHOST));
		assertNull(p.get(JCO_ASHOST));
		assertEquals("NPL", p.get(JCO_R3NAME));
		assertEquals("PUBLIC", p.get(JCO_GROUP));
		assertNull(p.get(JCO_LANG));
		// An empty R3 name counts as not given, so neither R3 name nor group is set. No group is
		// passed here either.
		p = connect("SAP_ENABLE_MS=true", "SAP_R3_NAME=");
		assertNull(p.get(JCO_R3NAME));
		assertNull(p.get(JCO_GROUP));
		// the stand-in's message server serves system NPL only
		assertTrue(assertThrows(JCoException.class, () -> connect("SAP_ENABLE_MS=true", "SAP_R3_NAME=XYZ")).getMessage()
				.startsWith("partner 'localhost:sapmsXYZ' not reached"));
	}
}
