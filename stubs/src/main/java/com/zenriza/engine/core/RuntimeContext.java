// Stand-in for the engine's runtime context, which holds the engine variables of a run.
package com.zenriza.engine.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine variables by name; names of engine variables start with VAR_PREFIXE.
 */
public class RuntimeContext {

	public static final String VAR_PREFIXE = "engine:";

	private final Map<String, String> variables = new HashMap<>();

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/**
	 * Gives null for a variable that is not set.
	 */
	public String getVariable(String name) {
		return variables.get(name);
	}
}
