/*
 * Callback that receives a FileSelectionEvent each time a selection is made.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

import eu.lorrelia.fdaq.awtext.FileSelectionEvent;

public interface FileSelectionListener {
	public void fileSelected(FileSelectionEvent e);
}
