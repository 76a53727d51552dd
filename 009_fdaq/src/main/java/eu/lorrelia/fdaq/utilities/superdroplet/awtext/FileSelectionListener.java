package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

public interface FileSelectionListener {
	public void fileSelected(FileSelectionEvent e);
}
