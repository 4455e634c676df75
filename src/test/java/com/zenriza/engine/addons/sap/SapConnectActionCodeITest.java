/*
 * Runs the connect action with scripting parameters that name a JavaScript engine and the variable
 * sap. It then evaluates a script that fetches STFC_CONNECTION through that variable, executes it,
 * and reads ECHOTEXT back. Failure cases check that an unknown MODULE raises an error caused by
 * ClassLoaderServiceException and that a wrong password fails.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider.ClassLoaderServiceException;

import org.junit.jupiter.api.Test;

import standin.engine.Runner;

/**
 * The connect job as the runner drives it: the destination it binds is used from JavaScript.
 */
class SapConnectActionCodeITest {

	private static void connect(String... more) throws EngineExceptionI {
		String[] parameters = { "SCRIPTING_TYPE=scriptEngine", "SCRIPTING_ENGINE_NAME=js", "SCRIPTING_TRANSACTION_NAME=t",
				"SCRIPTING_DESTINATION_VAR_NAME=sap" };
		// copyOf pads the array to its full length and arraycopy fills in the extra pairs; logon
		// applies them after its defaults, so SAP_PASSWORD=wrong replaces the logon password.
		String[] all = java.util.Arrays.copyOf(parameters, parameters.length + more.length);
		System.arraycopy(more, 0, all, parameters.length, more.length);
		Runner.run(new SapConnectActionCodeI(), SapAbapExecuteActionCodeITest.logon(all), null);
	}

	@Test
	void boundDestinationCallsSapFromJavaScript() throws Exception {
		connect();
		// The call echoes REQUTEXT into ECHOTEXT, so the script's last expression returns the text
		// that was sent.
		assertEquals("hello from js", Runner.eval("js", "var f = sap.getRepository().getFunction('STFC_CONNECTION');"
				+ "f.getImportParameterList().setValue('REQUTEXT', 'hello from js'); f.execute(sap);"
				+ "f.getExportParameterList().getString('ECHOTEXT')"));

		EngineExceptionI module = assertThrows(EngineExceptionI.class, () -> connect("MODULE=nosuchmodule"));
		assertEquals(ClassLoaderServiceException.class, module.getCause().getClass());
		assertThrows(EngineExceptionI.class, () -> connect("SAP_PASSWORD=wrong"));
	}
}
