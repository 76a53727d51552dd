package eu.lorrelia.fdaq.awtext;

import java.awt.Button;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

/**
 * AWT button that opens a JFileChooser when clicked and passes the chosen absolute path to every
 * registered FileSelectionListener.
 */
public class BrowseButton extends Button implements ActionListener {

	/** List of currently registered <code>FileSelectionListener</code> */
	private final List<FileSelectionListener> listeners = new ArrayList<>();

	/** Default path to initialize the <code>JFileChooser</code> */
	private final String defaultPath;

	/** Path based on last opened chooser. */
	private String path = null;

	/** Selection mode for the <code>JFileChooser</code>, {@code files and directories} by default. */
	private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;

	/**
	 * Creates a <code>BrowseButton</code> with no label and the given default
	 * path ; use <code>addFileSelectionListener</code> to register listeners.
	 *
	 * @param defaultPath the default path
	 *
	 * @throws HeadlessException if the {@link GraphicsEnvironment#isHeadless} returns
	 * {@code true}
	 */
	public BrowseButton(final String defaultPath)
			throws HeadlessException {
		super();
		this.defaultPath = defaultPath;
		this.initEvent();
	}

	/**
	 * Creates a <code>BrowseButton</code> with the label and the given default
	 * path ; use <code>addFileSelectionListener</code> to register listeners.
	 *
	 * @param defaultPath the default path
	 *
	 * @throws HeadlessException if the {@link GraphicsEnvironment#isHeadless} returns
	 * {@code true}
	 */
	public BrowseButton(final String defaultPath, final String label)
			throws HeadlessException {
		super(label);
		this.defaultPath = defaultPath;
		this.initEvent();
	}

	/**
	 * Hooks up the <code>BrowseButton</code>'s <code>actionPerformed()</code>
	 * method.
	 */
	private void initEvent() {
		// Both constructors call this; without it, clicks would not open the chooser.
		this.addActionListener(this);
	}

	/**
	 * Adds a <code>FileSelectionListener</code> which will be notified each time
	 * one such file selection event occurs.
	 *
	 * @param listener a <code>FileSelectionListener</code>
	 */
	public void addFileSelectionListener(final FileSelectionListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Set the selection mode of the file chooser, <code>FILES_AND_DIRECTORIES</code> by default.
	 *
	 * @param fileSelectionMode can be {@code JFileChooser.FILES_ONLY},
	 * {@code JFileChooser.DIRECTORIES_ONLY} or {@code JFileChooser.FILES_AND_DIRECTORIES}
	 */
	public void setFileSelectionMode(final int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}

	/**
	 * Fired when the <code>BrowseButton</code> is clicked ; opens a
	 * <code>JFileChooser</code> and notifies
	 * <code>FileSelectionListeners</code> if a file was selected.
	 *
	 * @param e the initiating <code>ActionEvent</code>
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final JFileChooser chooser;
		// After the first approved selection, each later chooser opens at that last path rather
		// than at defaultPath.
		if (this.path != null) {
			chooser = new JFileChooser(this.path);
		} else {
			chooser = new JFileChooser(this.defaultPath);
		}
		chooser.setFileSelectionMode(this.fileSelectionMode);
		// Blocks until the dialog closes and has no parent window. If the user cancels or an error
		// occurs, path and listeners are left untouched.
		final int response = chooser.showOpenDialog(null); // select file to open
		if (response == JFileChooser.APPROVE_OPTION) {
			// Stored before notifying, so listeners and the next chooser both see the new path.
			this.path = chooser.getSelectedFile().getAbsolutePath();
			this.listeners.forEach(new Consumer<FileSelectionListener>() {
				@Override
				public void accept(final FileSelectionListener listener) {
					// Listeners run in registration order and each receives its own event. A
					// listener added twice is notified twice.
					listener.fileSelected(new FileSelectionEvent(BrowseButton.this, BrowseButton.this.path));
				}
			});
		}
	}

}
