package eu.lorrelia.fdaq.utilities.superdroplet.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One comment line of the header of a droplet macro:
 * <br>- <code>//! name: value ...</code> is an option (type 1), such as
 * <code>group</code>, <code>type</code> or <code>recursive</code>;
 * <br>- <code>//? name: value ...</code> is a setting (type 2), such as
 * <code>checkbox</code>, <code>choice</code> or <code>number</code>;
 * <br>- any other comment is of type 0.
 * Values are separated by spaces; <code>'quoted text'</code> is one value.
 */
public class ExecutionLine {

	private final String line;
	private int type = 0;
	private String name = "";
	private final List<Object> values = new ArrayList<Object>();

	/**
	 * @param line a comment line of the macro, stripped of its surrounding spaces
	 */
	public ExecutionLine(final String line) {
		this.line = line;
	}

	/**
	 * Reads the type, the name and the values of the line. Unquoted
	 * <code>true</code> and <code>false</code> are read as Booleans, any other
	 * value as a String.
	 * 
	 * @throws ExecutionLineException if an option or setting line is malformed
	 */
	public void parse() throws ExecutionLineException {
		if (line.startsWith("//!"))
			type = 1;
		else if (line.startsWith("//?"))
			type = 2;
		else
			return;

		int colon = line.indexOf(':');
		// The name is the text between the three-character marker and the first colon, e.g. "//!
		// group: a b" gives "group".
		if (colon < 0 || line.substring(3, colon).trim().isEmpty())
			throw new ExecutionLineException("Malformed line, 'name: values' expected: " + line);
		name = line.substring(3, colon).trim();

		// Only the first colon splits, so later colons belong to the values.
		String text = line.substring(colon + 1);
		int i = 0;
		while (i < text.length()) {
			// Only spaces separate values, and runs of them are skipped; a tab stays inside a
			// value.
			if (text.charAt(i) == ' ') {
				i++;
			} else if (text.charAt(i) == '\'') {
				// A quoted value keeps its spaces and is never turned into a Boolean: 'true' stays
				// the String "true", and '' gives an empty String.
				int end = text.indexOf('\'', i + 1);
				if (end < 0)
					throw new ExecutionLineException("Malformed line, unclosed quote: " + line);
				values.add(text.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = text.indexOf(' ', i);
				if (end < 0)
					end = text.length();
				String value = text.substring(i, end);
				values.add("true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
				i = end;
			}
		}
	}

	/**
	 * @return 1 for an option line, 2 for a setting line, 0 otherwise
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the name before the colon
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the values, Strings and Booleans
	 */
	public Object[] getAllValues() {
		return values.toArray();
	}

	public int getNumValues() {
		return values.size();
	}

	public String getStringValue(final int i) {
		return values.get(i).toString();
	}

	public boolean getBoolValue(final int i) {
		// Any text other than "true", ignoring case, reads as false.
		return Boolean.parseBoolean(getStringValue(i));
	}

	public int getIntValue(final int i) {
		// Throws NumberFormatException for a non-integer value, and IndexOutOfBoundsException for
		// a bad index.
		return Integer.parseInt(getStringValue(i));
	}

	public double getDblValue(final int i) {
		return Double.parseDouble(getStringValue(i));
	}
}
