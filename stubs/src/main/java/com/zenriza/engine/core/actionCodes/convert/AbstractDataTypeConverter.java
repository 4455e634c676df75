// Stand-in for the engine's base of data type converters.
package com.zenriza.engine.core.actionCodes.convert;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

/**
 * Turns values into text of the converter's types, through its unparser.
 */
public abstract class AbstractDataTypeConverter {

	public abstract Unparser getUnparser() throws EngineExceptionI;
}
