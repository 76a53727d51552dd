package eu.lorrelia.fdaq.awtext;

/**
 * Callback for BrowseButton; the event carries the selected absolute path.
 */
public interface FileSelectionListener {

	/**
	 * Invoked when a file has been selected.
	 *
	 * @param e
	 *            the <code>FileSelectionEvent</code>
	 */
	public void fileSelected(FileSelectionEvent e);
}
