// Stand-in for the engine's constants.
package com.zenriza.engine.actionCodes.utils;

public class Constant {

	/**
	 * After RuntimeContext.VAR_PREFIXE, names the engine variable that holds the temporary folder.
	 */
	public static final String VAR_CORE_TEMPORARY_FOLDER = "CORE_TEMPORARY_FOLDER";
}
