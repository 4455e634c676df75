// Stand-in for the engine's action base class.
package com.zenriza.engine.action.common;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.EngineContext;
import com.zenriza.engine.core.RuntimeContext;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An action the engine runs: it binds the parameters and the action text, then calls
 * prepareSimpleExecuteCode, executeSimpleCode and finalizeExecuteCode. The source row passed to the
 * parameter getters is ignored: every parameter comes from the values bound by the engine, and a
 * parameter that is not bound gives the default (null where there is none).
 */
public abstract class ActionCodeTypeI {

	protected String actionTxtCode;
	protected RuntimeContext runtimeContext;
	protected EngineContext engineContext;
	protected final Logger logger = LogManager.getLogger(getClass());

	private Map<String, String> parameters = new HashMap<>();
	/**
	 * Synchronized, since actions may publish from threads of their own; last value wins.
	 */
	private final Map<String, Object> publishedVariables = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * The stand-in keeps neither the display name nor the add-on flag.
	 */
	public ActionCodeTypeI(String name, boolean isAddon) {
	}

	/**
	 * Done by the engine before the lifecycle: parameter values, action text and contexts.
	 */
	public void bind(Map<String, String> parameters, String actionText, RuntimeContext runtimeContext,
			EngineContext engineContext) {
		this.parameters = new HashMap<>(parameters);
		this.actionTxtCode = actionText;
		this.runtimeContext = runtimeContext;
		this.engineContext = engineContext;
	}

	/**
	 * The variables published so far, in the order first published.
	 */
	public Map<String, Object> getPublishedVariables() {
		synchronized (publishedVariables) {
			return new LinkedHashMap<>(publishedVariables);
		}
	}

	public String getLocalStringBindedParameter(ResultSet sourceRSet, String name) {
		return getLocalStringBindedParameter(sourceRSet, name, null);
	}

	public String getLocalStringBindedParameter(ResultSet sourceRSet, String name, String defaultValue) {
		String value = parameters.get(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * Accepts true or false, case ignored.
	 */
	public boolean getLocalBooleanBindedParameter(ResultSet sourceRSet, String name, boolean defaultValue)
			throws EngineExceptionI {
		String value = parameters.get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value.trim().equalsIgnoreCase("true")) {
			return true;
		}
		if (value.trim().equalsIgnoreCase("false")) {
			return false;
		}
		throw new EngineExceptionI("The parameter " + name + " must be true or false, not " + value + ".");
	}

	public int getLocalIntegerBindedParameter(ResultSet sourceRSet, String name, int defaultValue)
			throws EngineExceptionI {
		String value = parameters.get(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new EngineExceptionI("The parameter " + name + " must be an integer, not " + value + ".", e);
		}
	}

	/**
	 * Reads an engine variable, such as RuntimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER.
	 */
	public String getStringParameter(String name) {
		return runtimeContext.getVariable(name);
	}

	public void publishVariable(String name, Object value) {
		publishedVariables.put(name, value);
	}

	/**
	 * The type name and the flag are not kept.
	 */
	public void publishVariable(String name, Object value, String type, boolean flag) {
		publishVariable(name, value);
	}

	/**
	 * The stand-in keeps no encryption, so a value is its own decryption.
	 */
	public String decryptString(String value) {
		return value;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return 0;
	}

	public int executeSimpleCode() throws EngineExceptionI {
		return 0;
	}

	/**
	 * The engine calls it after executeSimpleCode, and also after a failure of prepare or execute.
	 */
	public int finalizeExecuteCode() throws EngineExceptionI {
		return 0;
	}
}
