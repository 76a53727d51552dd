package eu.lorrelia.fdaq.utilities.superdroplet.parser;

import eu.lorrelia.fdaq.utilities.superdroplet.Future;

import ij.IJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the header of a macro file: the leading comment lines, with blank lines skipped.
 */
public class ExecutionBox {

	private List<ExecutionLine> executionLines = new ArrayList<ExecutionLine>();
	private final File macro;

	public ExecutionBox(final File macro) {
		this.macro = macro;

		String line;
		String stripped;
		try (BufferedReader in = new BufferedReader(new FileReader(macro))) {
			while ((line = in.readLine()) != null) {
				stripped = Future.String.strip(line);
				if (stripped.length() == 0)
					continue; // if the line was just an empty line of spaces
				if (stripped.startsWith("//")) {
					// It's a line comment, lets see if there is an execution line
					try {
						ExecutionLine executionLine = new ExecutionLine(stripped);
						executionLine.parse();
						executionLines.add(executionLine);
					} catch (ExecutionLineException e) {
						// A malformed line is logged and dropped; the rest of the header is still
						// read.
						IJ.log(e.getMessage());
					}
				} else {
					// Reading stops at the first non-blank, non-comment line, so comments further
					// down are never parsed.
					break; // if not a comment, stop right there
				}
			}
		} catch (IOException e) {
			// No exception reaches the caller; the lines read before the failure are kept.
			IJ.error("The macro file cannot does not exist or is not readable:\n" + macro.getAbsolutePath());
		}
	}

	/**
	 * Grabs the value of all the parameter with the given name present in the list
	 * of execution lines
	 * 
	 * @param name the option name
	 * @return the values of every option line with the given name, in the order of appearance
	 * 		in the script
	 */
	public List<Object[]> getOptionValues(final String name) {
		// Empty when no option line has that name.
		List<Object[]> values = new ArrayList<Object[]>();
		for (ExecutionLine el : executionLines) {
			// type 1 marks an option line
			if (el.getType() == 1 && el.getName().equals(name))
				values.add(el.getAllValues());
		}

		return values;
	}

	/**
	 * @return the execution lines parsed
	 */
	public List<ExecutionLine> getExecutionLines() {
		return executionLines;
	}

	/**
	 * @return path the macro script
	 */
	public File getMacro() {
		return macro;
	}
}
