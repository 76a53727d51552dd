package eu.lorrelia.fdaq.awtext;

import ij.IJ;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class builds a generic dialog window to ask any kind of questions. A
 * question is defined by the <code>Question</code> class. Several
 * <code>Question</code>s can be added.
 * </p>
 *
 * <p>
 * The {@link #wasCancelled} method returns {@code true} if the user pressed the <em>Cancel</em>
 * button of the dialog window. That allows to deal with the different cases upon the dialog
 * output, obtained thanks to the {@link #getQuestions} method.
 * </p>
 */
public class PromptDialog extends Dialog {
	private Button ok;
	private Button cancel;
	private Panel panel;
	private List<Question<?>> questions = new ArrayList<>();
	/**
	 * _cancelled starts true, so closing through Cancel or the window cross leaves it set. Only Ok
	 * clears it.
	 */
	private boolean _cancelled = true, _wasVisible = false;

	public PromptDialog(final Frame p, Question<?> q) {
		super(p);
		initComponents();
		initEvents();
		// Packing is left to the single pack() call at the end of construction.
		addQuestion(q, false);
		pack();
	}

	public PromptDialog(final Frame p, Question<?>... qs) {
		super(p);
		initComponents();
		initEvents();
		if (qs != null) {
			for (Question<?> q : qs) {
				if (q != null) addQuestion(q, false);
			}
		}
		pack();
	}

	private void initComponents() {
		setModal(true);
		setResizable(false);

		ok = new Button("Ok");
		cancel = new Button("Cancel");

		panel = new Panel() {
			@Override
			public Insets getInsets() { return new Insets(10, 10, 10, 10); }
		};
		// With zero rows the grid grows one row per added component, so questions stack in a
		// single column above the buttons.
		panel.setLayout(new GridLayout(0, 1, 0, 4));

		Panel p = new Panel();
		p.setLayout(new GridLayout(1, 2, 4, 0));
		// On macOS the Ok button goes last, following that platform's button order.
		if (IJ.isMacOSX()) {
			p.add(cancel);
			p.add(ok);
		} else {
			p.add(ok);
			p.add(cancel);
		}

		panel.add(p);
		add(panel);
	}

	private void initEvents() {
		// ok button pressed
		ok.addActionListener(e -> {
			_cancelled = false;
			this.dispose();
		});
		// cancel button pressed
		cancel.addActionListener(e -> {
			this.dispose();
		});
		// hitting the cross to close the window
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				e.getWindow().dispose();
			}
		});
	}

	public void addQuestion(Question<?> q) {
		addQuestion(q, true);
	}

	/**
	 * Each question is inserted before the last component, which is the button row, so the buttons
	 * always stay at the bottom.
	 */
	private void addQuestion(Question<?> q, boolean pack) {
		// add question to the dialog window
		panel.add(q, panel.getComponentCount()-1);

		// add a listener to check validity of the input at each occurrence of a change
		q.addValidityListener(isValid -> {
			// The event's own flag is checked together with every question already listed. Ok is
			// enabled only when all of them are valid.
			if (isValid && !questions.stream().anyMatch(q1 -> !q1.isCurrentlyValid())) {
				ok.setEnabled(true);
			} else {
				ok.setEnabled(false);
			}
		});

		// The question is listed before the check below, so its own default answer counts toward
		// enabling Ok.
		questions.add(q);
		// and evaluate it once for the answers as they stand, such as the default ones
		ok.setEnabled(!questions.stream().anyMatch(q1 -> !q1.isCurrentlyValid()));
		if (pack) pack();
	}

	@Override
	public void setVisible(boolean v) {
		// The dialog is recentred on its owner on every call, including when hiding.
		super.setLocationRelativeTo(this.getOwner());
		super.setVisible(v);
		// besides, register that the dialog window was at some point made visible ; such
		// information is used in the <code>wasCancelled</code> method
		if (v) _wasVisible = true;
	}

	/**
	 * Return {@code true} if the user cancelled the dialog window and {@code false}
	 * otherwise. If the dialog window was not made visible, return {@code false} anyway.
	 *
	 * @return {@code true} if the user cancelled the dialog window and {@code false}
	 * 		otherwise
	 */
	public boolean wasCancelled() {
		if (_wasVisible) {
			return _cancelled;
		} // by convention, if the dialog window was not made visible, always return false
		return false;
	}

	/**
	 * Return as an array all the <code>Question</code>s defined for this dialog window.
	 *
	 * @return an array containing each <code>Question</code> defined in the dialog
	 */
	public Question<?>[] getQuestions() {
		// toArray returns a new array, so changing it leaves the dialog's list untouched.
		return questions.toArray(Question<?>[]::new);
	}

	/**
	 * Return the <code>Question</code> of index {@code i}.
	 *
	 * @param i the index of the <code>Question</code> to be returned
	 *
	 * @return the <code>Question</code> of index {@code i}, or {@code null} if out of range
	 */
	public Question<?> getQuestion(int i) {
		if (i < 0 || i >= questions.size())
			return null;
		return questions.get(i);
	}
}
