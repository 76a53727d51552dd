/*
 * A dialog with a text field and Ok and Cancel buttons that collects one string. Ok is enabled
 * only while the text is non-empty and passes every predicate added through addStringValidation.
 * Pressing Ok stores the text, clears the cancelled flag and disposes the dialog. Cancel or
 * closing the window disposes it without storing, so getString returns null unless Ok was pressed.
 * wasCancelled reports false until the dialog has been shown once.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

import com.wordpress.tips4java.layout.RelativeLayout;

import ij.IJ;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class PromptDialog extends Dialog {
	/**
	 * A simple dialog prompting the user for a string, similar to GenericDialog
	 */
	private TextField field;
	private Button ok;
	private Button cancel;
	
	private Predicate<String> predicate = null;
	
	private String _string = null;
	/**
	 * Starts true so that any close other than Ok counts as cancelled.
	 */
	private boolean _cancelled = true;
	private boolean _hasBeenVisible = false;
	
	private final String def;
	
	public PromptDialog(Frame parent, String initialString) {
		super(parent);
		def = initialString;
		initComponents();
		initEvents();
		// Run at construction so an empty initial string starts with Ok disabled.
		checkValidity();
	}
	
	private void initComponents() {
		field = new TextField(def);
		ok = new Button("Ok");
		cancel = new Button("Cancel");
	
		Container row1 = new Container();
		row1.setLayout(new RelativeLayout(RelativeLayout.X_AXIS, 10));
		row1.add(field, 1f);
		
		Container row2 = new Container();
		row2.setLayout(new RelativeLayout(RelativeLayout.X_AXIS, 10));
		// On macOS, Ok is placed on the right, after Cancel.
		if(IJ.isMacOSX()) {
			row2.add(cancel, 1f);
			row2.add(ok, 1f);
		} else {
			row2.add(ok, 1f);
		    row2.add(cancel, 1f);
		}
	    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    add(Box.createVerticalStrut(5));
	    add(row1);
	    add(Box.createVerticalStrut(5));
	    add(row2);
	    add(Box.createVerticalStrut(5));
		
	    pack();
	}
	
	private void initEvents() {
		ok.addActionListener((ActionEvent e) -> {
			_string = field.getText();
			_cancelled = false;
            this.dispose();
        });
		
		cancel.addActionListener(e -> {
			this.dispose();
		});
		
		field.addTextListener(e -> {
			checkValidity();
		});
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				e.getWindow().dispose();
			}
		});
	}
	
	private void checkValidity() {
		/**
		 * Do not allow user to submit an invalid string
		 */
		String str = field.getText();
		if("".equals(str) || (predicate != null && !predicate.test(str))) {
			field.setBackground(new Color(0xFFA19C));
			ok.setEnabled(false);
		} else {
			field.setBackground(Color.WHITE);
			ok.setEnabled(true);
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
	    super.setVisible(visible);
	    if(visible)
	        _hasBeenVisible = true;
	}
	
	public void addStringValidation(Predicate<String> pred) {
		if(predicate == null) {
			predicate = pred;
		} else {
			// Predicates combine with a logical and, so a string must satisfy all of them. The
			// recheck below updates the Ok state at once.
			predicate = predicate.and(pred);
		}	
		checkValidity();
	}
	
	public boolean wasCancelled() {
		// Before the dialog has ever been made visible this returns false, even though _cancelled
		// starts true.
		if(_hasBeenVisible)
			return _cancelled;
		else
			return false;
	}
	
	public String getString() {
		return _string;
	}
}
