package eu.lorrelia.fdaq.awtext;

import java.util.EventObject;

/**
 * Event sent to the <code>FileSelectionListener</code>s when a file or a folder
 * has been selected.
 */
public class FileSelectionEvent extends EventObject {

	/** Path of the selected file or folder */
	private final String filepath;

	/**
	 * @param source the component where the file was selected
	 * @param filepath the path of the selected file or folder
	 */
	public FileSelectionEvent(final Object source, final String filepath) {
		// EventObject rejects a null source with IllegalArgumentException. The filepath is stored
		// as given, and null is accepted.
		super(source);
		this.filepath = filepath;
	}

	/**
	 * @return the path of the selected file or folder
	 */
	public String getFilepath() {
		return this.filepath;
	}
}
