// Stand-in for the engine's provider of scripting engines.
package com.zenriza.engine.core;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Keeps the scripting engines by name, so that what follows in the same run finds the engine an
 * action created.
 */
public class IScriptingEngineProvider {

	private static final Logger logger = LogManager.getLogger(IScriptingEngineProvider.class);

	public enum EngineRuntime {
		JS
	}

	private final Map<String, IScriptingEngineWrapper> engines = new HashMap<>();

	/**
	 * Gives the engine kept under engineName, or creates a JavaScript engine that sees the classes of
	 * loader and keeps it under that name. The transaction and the action are only logged.
	 */
	public synchronized IScriptingEngineWrapper createScriptingEngine(EngineRuntime runtime, String engineName,
			String transactionName, ActionCodeTypeI action, ClassLoader loader) throws EngineExceptionI {
		IScriptingEngineWrapper engine = engines.get(engineName);
		if (engine == null) {
			ScriptEngine scriptEngine = new NashornScriptEngineFactory().getScriptEngine(loader);
			if (scriptEngine == null) {
				throw new EngineExceptionI("No " + runtime + " scripting engine can be created.");
			}
			engine = new IScriptingEngineWrapper(scriptEngine);
			engines.put(engineName, engine);
			logger.debug("Scripting engine {} created for transaction {} by {}", engineName, transactionName,
					action.getClass().getName());
		}
		return engine;
	}

	/**
	 * Gives null when no engine is kept under that name.
	 */
	public synchronized IScriptingEngineWrapper getScriptingEngine(String engineName) {
		return engines.get(engineName);
	}

	/**
	 * One scripting engine.
	 */
	public static class IScriptingEngineWrapper {

		private final ScriptEngine engine;

		IScriptingEngineWrapper(ScriptEngine engine) {
			this.engine = engine;
		}

		/**
		 * Puts the value into the engine's bindings, so scripts see it as a variable of that name.
		 */
		public void bindConnection(String name, Object value) {
			engine.getBindings(ScriptContext.ENGINE_SCOPE).put(name, value);
		}

		public Object eval(String script) throws ScriptException {
			return engine.eval(script);
		}
	}
}
