// Stand-in for the engine's exception type, which actions throw to fail a run.
package com.semarchy.xdi.engine.common.exceptions;

/**
 * A checked failure of an action; the runner prints its message and its causes.
 */
public class EngineExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(Throwable cause) {
		super(cause);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}
}
