/*
 * Runs actions with chosen parameter maps through the runner and checks either the message thrown
 * or the getters left set. Mandatory parameters are checked in the order of MANDATORY, and a
 * missing one at index i gives message key SapAbstractActionCodeI.i. A missing password, checked
 * after all four, gives key .4.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.engine.Runner;

/**
 * The parameter checks of SapAbstractActionCodeI.prepare, through actions run as the engine
 * stand-in's runner runs them.
 */
class SapActionParametersTest {

	/**
	 * The order matters: each name's index is the suffix of its message key.
	 */
	private static final List<String> MANDATORY = List.of("SAP_CLIENT", "SAP_SYSTEM", "SAP_HOST", "SAP_USER");

	private static Map<String, String> mandatory() {
		return new HashMap<>(Map.of("SAP_CLIENT", "001", "SAP_SYSTEM", "00", "SAP_HOST", "localhost", "SAP_USER",
				"DEVELOPER"));
	}

	private static String failure(Map<String, String> parameters) {
		return assertThrows(EngineExceptionI.class,
				() -> Runner.run(SapAbapExecuteActionCodeI.class.getName(), parameters, "WRITE 'x'.")).getMessage();
	}

	@Test
	void missingMandatoryParametersFailInOrderWithTheirMessages() {
		// Each round removes one mandatory parameter but keeps a password, so the failure is that
		// parameter's; e.g. removing SAP_HOST, index 2, gives SapAbstractActionCodeI.2.
		for (int i = 0; i < MANDATORY.size(); i++) {
			Map<String, String> parameters = mandatory();
			parameters.put("SAP_PASSWORD", "secret");
			parameters.remove(MANDATORY.get(i));
			String message = failure(parameters);
			assertEquals(Messages.getString("SapAbstractActionCodeI." + i), message);
			assertTrue(message.contains(MANDATORY.get(i)), message);
		}
		// With every parameter missing, the first check, SAP_CLIENT, is the one that fails.
		assertEquals(Messages.getString("SapAbstractActionCodeI.0"), failure(new HashMap<>()));
		String noPassword = failure(mandatory());
		assertEquals(Messages.getString("SapAbstractActionCodeI.4"), noPassword);
		assertTrue(noPassword.contains("SAP_PASSWORD"), noPassword);
	}

	@Test
	void plainPasswordTakesPrecedenceOverTheEncryptedOne() throws EngineExceptionI {
		assertEquals("plain", prepared(Map.of("SAP_UNCRYPTED_RPASSWORD", "plain", "SAP_PASSWORD", "encrypted"))
				.getPassword());
		// The stand-in keeps no encryption: a value decrypts to itself.
		assertEquals("encrypted", prepared(Map.of("SAP_PASSWORD", "encrypted")).getPassword());
	}

	@Test
	void optionalParametersMayBeLeftUnbound() throws EngineExceptionI {
		// With only the mandatory parameters and a password, getEnableMs is false and the
		// language, R3 name and group stay null.
		SapAbstractActionCodeI action = prepared(Map.of("SAP_PASSWORD", "secret"));
		assertFalse(action.getEnableMs());
		assertNull(action.getLanguage());
		assertNull(action.getR3Name());
		assertNull(action.getGroup());
	}

	/**
	 * The base action runs prepare only, so nothing reaches SAP.
	 */
	private static SapAbstractActionCodeI prepared(Map<String, String> passwords) throws EngineExceptionI {
		SapAbstractActionCodeI action = new SapAbstractActionCodeI("parameters only", true);
		Map<String, String> parameters = mandatory();
		parameters.putAll(passwords);
		Runner.run(action, parameters, null);
		return action;
	}
}
