package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

import eu.lorrelia.fdaq.awtext.FileSelectionEvent;

import java.awt.Button;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

public class BrowseButton extends Button implements ActionListener {
	/**
	 * This implementation of {@link Button} opens a {@link JFileChooser} window to select a file
	 */
	private final List<FileSelectionListener> listeners;
	private final String defaultPath;
	/**
	 * Null until the first approved selection.
	 */
	private String path = null;
	
	public BrowseButton(String path) throws HeadlessException {
		listeners = new ArrayList<>();
		defaultPath = path;
		initEvent();
	}
	
	public BrowseButton(String path, String title) throws HeadlessException {
		super(title);
		listeners = new ArrayList<>();
		defaultPath = path;
		initEvent();
	}
	
	private void initEvent() {
		addActionListener(this);
	}
	
	public void addFileSelectionListener(FileSelectionListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		/**
		 * Opens a JFileChooser window and notifies the listeners of the selection
		 */
		JFileChooser fileChooser;
		// The last approved selection takes precedence over defaultPath, so the chooser reopens
		// where the user last picked.
		if(path != null)
			fileChooser = new JFileChooser(path);
		else
			fileChooser = new JFileChooser(defaultPath);
		// The selection may be a directory as well as a file, so listeners can receive either.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		int result = fileChooser.showOpenDialog(null);
		// On cancel, close or error, path stays unchanged and no listener is notified.
		if(result == JFileChooser.APPROVE_OPTION) {	// Means the user has submitted the file open dialog
			path = fileChooser.getSelectedFile().getAbsolutePath();
			listeners.forEach(l -> {
				l.fileSelected(new FileSelectionEvent(this, path));
			});
		}
	}
}
