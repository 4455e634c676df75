/*
 * Runs the ABAP execute action through the runner against the SAP side, which logs its work to
 * sap.log in the temporary directory. The tests check that a program runs and is then committed or
 * rolled back as SAP_COMMIT says. They also check that an unknown statement fails naming its line,
 * that end runs even when the program fails, and that a logon failure surfaces and leaves no
 * destination registered.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.Runner;

/**
 * The ABAP job as the runner drives it; the SAP stand-in's log shows the work it did.
 */
class SapAbapExecuteActionCodeITest {

	@TempDir
	Path dir;

	@BeforeEach
	void sapDir() {
		System.setProperty("sap.dir", dir.toString());
	}

	/**
	 * Extra entries are key=value pairs split at the first =, and they override the base logon
	 * values; the connect test uses this helper too.
	 */
	static Map<String, String> logon(String... more) {
		Map<String, String> parameters = new HashMap<>(Map.of("SAP_CLIENT", "001", "SAP_SYSTEM", "00", "SAP_HOST",
				"localhost", "SAP_USER", "DEVELOPER", "SAP_PASSWORD", "secret"));
		for (String m : more) {
			parameters.put(m.substring(0, m.indexOf('=')), m.substring(m.indexOf('=') + 1));
		}
		return parameters;
	}

	private static void run(SapAbapExecuteActionCodeI action, Map<String, String> parameters, String program)
			throws EngineExceptionI {
		Runner.run(action, parameters, program);
	}

	@Test
	void programRunsThenIsCommittedOrRolledBack() throws Exception {
		// The program mixes a trailing double-quote comment, a CRLF line end and a star comment
		// line; only the two WRITE outputs reach the log.
		String program = "REPORT ZHELLO.\nWRITE 'Hello'. \"greeting\r\n* comment\nWRITE / 'World'.";
		run(new SapAbapExecuteActionCodeI(), logon("SAP_COMMIT=true"), program);
		run(new SapAbapExecuteActionCodeI(), logon("SAP_COMMIT=false"), program);
		List<String> run = List.of("RUN ZHELLO (client 001, user DEVELOPER)", "  WRITE Hello", "  WRITE World");
		List<String> log = Files.readAllLines(dir.resolve("sap.log"));
		// Each run logs three lines and then one outcome line. SAP_COMMIT=true gives COMMIT WORK
		// and false a rollback when the context ends, so the second run starts at index 4.
		assertEquals(run, log.subList(0, 3));
		assertEquals("COMMIT WORK: program ZHELLO", log.get(3));
		assertEquals(run, log.subList(4, 7));
		assertEquals("ROLLBACK: program ZHELLO (the context ended without a commit)", log.get(7));
	}

	@Test
	void unknownStatementFailsNamingItAndItsLine() {
		String message = assertThrows(EngineExceptionI.class,
				() -> run(new SapAbapExecuteActionCodeI(), logon(), "REPORT ZBAD.\nMOVE 1 TO x.")).getMessage();
		assertEquals(Messages.getString("SapAbapExecuteActionCodeI.0")
				+ "Syntax error in line 2: the statement MOVE is unknown", message);
	}

	@Test
	void failingProgramStillEndsItsContext() {
		List<String> ended = new ArrayList<>();
		SapAbapExecuteActionCodeI action = new SapAbapExecuteActionCodeI() {
			@Override
			protected void end(JCoDestination destination) throws JCoException {
				ended.add("end");
				super.end(destination);
			}
		};
		EngineExceptionI e = assertThrows(EngineExceptionI.class,
				() -> run(action, logon("SAP_COMMIT=true"), "SUBMIT RSEOUT00 AND RETURN."));
		// Submitting RSEOUT00 with nothing waiting fails; the cause keeps the SAP message, and end
		// ran exactly once.
		assertEquals("No IDoc is ready for processing", e.getCause().getMessage());
		assertEquals(List.of("end"), ended);
	}

	@Test
	void logonFailureIsReportedAndTheDestinationRemoved() {
		// A wrong password and an unknown host both fail, and afterwards no destination properties
		// remain under destinationId.
		Map<String, String> failures = Map.of("SAP_PASSWORD=wrong", "name or password incorrect (repeat logon)",
				"SAP_HOST=elsewhere", "partner 'elsewhere:sapgw00' not reached");
		failures.forEach((parameter, expected) -> {
			SapAbapExecuteActionCodeI action = new SapAbapExecuteActionCodeI();
			EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> run(action, logon(parameter), "WRITE 'x'."));
			assertEquals(expected, e.getCause().getMessage());
			assertNull(Environment.getDestinationDataProvider().getDestinationProperties(action.destinationId));
		});
	}
}
