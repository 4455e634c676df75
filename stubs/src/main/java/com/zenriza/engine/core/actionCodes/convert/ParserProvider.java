// Stand-in for the engine's provider of parsers of a data type converter.
package com.zenriza.engine.core.actionCodes.convert;

/**
 * Gives the parser of a type code of the converter, or null for a code it does not know.
 */
public abstract class ParserProvider {

	public ParserProvider(AbstractDataTypeConverter converter) {
	}

	public abstract AbstractParser<?> getParser(int dataType);
}
