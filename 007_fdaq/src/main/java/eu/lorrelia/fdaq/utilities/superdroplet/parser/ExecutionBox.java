package eu.lorrelia.fdaq.utilities.superdroplet.parser;

import eu.lorrelia.fdaq.javaext.FutureString;

import ij.IJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExecutionBox {
	
	private List<ExecutionLine> executionLines;
	
	private final File macro;
	
	public ExecutionBox(File macro) {
		this.executionLines = new ArrayList<ExecutionLine>();
		this.macro = macro;
		
		try(BufferedReader br = new BufferedReader(new FileReader(macro))) {
			String line;
		    while((line = br.readLine()) != null) {
		    	line = FutureString.strip(line);
		    	if(line.length() == 0) continue; // if the line was just an empty line of spaces
		    	if(!line.startsWith("//")) break; // if not a comment, stop right there
		    	
		        try {
		        	ExecutionLine el = new ExecutionLine(line);
		        	el.parse();
		        	this.executionLines.add(el);
					
				} catch(ExecutionLineException e) {
					IJ.log(e.getMessage());
				}
		    }
		} catch(IOException e) {
			IJ.error("The macro file cannot does not exist or is not readable:\n" + macro.getAbsolutePath());
		}
	}
	
	/**
	 * 
	 * @param name the name of the option which has to be found
	 * @return the values of every option line with the given name, in the order of appearance
	 * 		in the script
	 */
	public List<Object[]> getOptionValues(String name) {
		List<Object[]> values = new ArrayList<Object[]>();
		
		for(ExecutionLine el : this.executionLines) {
			if(el.getType() != 1) continue; // only option lines
			if(!el.getName().equals(name)) continue;
			values.add(el.getAllValues());
		}
		
		return values;
	}
	
	public List<ExecutionLine> getExecutionLines() {
		return this.executionLines;
	}
	
	public File getMacro() {
		return this.macro;
	}

}
