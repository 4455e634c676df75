// Stand-in for the engine's context, which actions reach through their engineContext field.
package com.zenriza.engine.core;

/**
 * Lives as long as the engine, so that scripting engines outlive the action that created them.
 */
public class EngineContext {

	private final IScriptingEngineProvider scriptingProvider = new IScriptingEngineProvider();

	public IScriptingEngineProvider getScriptingProvider() {
		return scriptingProvider;
	}
}
