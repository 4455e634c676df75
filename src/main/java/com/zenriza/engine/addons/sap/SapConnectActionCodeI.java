/*
 * Exposes a live SAP destination to a script. prepare adds scripting settings to the inherited
 * ones. executeSimpleCode then picks a module class loader, creates a JavaScript engine for the
 * named engine and transaction, and binds the connected destination under the configured variable
 * name. Any class-loader or connection failure is rethrown as EngineExceptionI.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.core.IScriptingEngineProvider;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;

/**
 * This action binds a SAP destination to a scripting engine.
 */
public class SapConnectActionCodeI extends SapAbapExecuteActionCodeI {

	private String library;

	String transactionName;
	// Type of Scripting
	SCRIPTING_TYPE scriptingType;
	// Name of the scripting engine
	String engineName;
	// Name of the variable the destination is bound to
	String connectionName;

	enum SCRIPTING_TYPE {
		beanScriptingFramework, scriptEngine
	}
	
	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		// Fetch the class loader of the module
		try {
			ClassLoader classLoader = null;
			// Falls back to the class loader registered as default; prepare already passes default
			// as the fallback value for MODULE.
			if (library == null) {
				// Use the default in this case
				classLoader = ClassLoaderServiceProvider.instance().getClassLoader("default");

			} else {
				try {
					classLoader = ClassLoaderServiceProvider.instance().getClassLoader(library);
				} catch (ClassLoaderServiceProvider.ClassLoaderServiceException e) {
					throw new EngineExceptionI(e);
				}
			}

			try {
				IScriptingEngineProvider.IScriptingEngineWrapper engine = this.engineContext.getScriptingProvider()
						.createScriptingEngine(IScriptingEngineProvider.EngineRuntime.JS, engineName, transactionName,
								this, classLoader);

				// connect registers this action's settings under the inherited destinationId and
				// returns the resolved destination, which the script then reaches through
				// connectionName.
				engine.bindConnection(connectionName, SapAbstractActionCodeI.connect(this, destinationId));
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}

		} catch (ClassLoaderServiceProvider.ClassLoaderServiceException e) {
			throw new EngineExceptionI(e);
		}
		return 0;
	}

	@Override
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		super.prepare(sourceRSet);
		transactionName = this.getLocalStringBindedParameter(sourceRSet, "SCRIPTING_TRANSACTION_NAME");

		// Enum valueOf needs the exact constant name, beanScriptingFramework or scriptEngine, and
		// throws IllegalArgumentException for any other text.
		scriptingType = SCRIPTING_TYPE
				.valueOf(this.getLocalStringBindedParameter(sourceRSet, "SCRIPTING_TYPE"));
		engineName = this.getLocalStringBindedParameter(sourceRSet, "SCRIPTING_ENGINE_NAME");
		connectionName = this.getLocalStringBindedParameter(sourceRSet, "SCRIPTING_DESTINATION_VAR_NAME");
		library = this.getLocalStringBindedParameter(sourceRSet, "MODULE", "default");
		return 0;
	}

}
