/*
 * Checked exception whose message ExecutionBox logs when a comment line fails to parse.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.parser;

public class ExecutionLineException extends Exception {

	public ExecutionLineException(String msg) {
		super(msg);
	}
}
