// Stand-in for the engine's settings of a JDBC writer.
package com.zenriza.engine.core.api.impl.jdbc;

/**
 * Passed along to the parsers; the stand-in's writer has no settings.
 */
public class JdbcWriterProperties {
}
