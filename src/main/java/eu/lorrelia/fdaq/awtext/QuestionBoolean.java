/*
 * A yes/no question shown as a checkbox, optionally labelled and starting in the given state. Its
 * answer is the checkbox state at the time it is asked, and it always reports a valid input, so it
 * never keeps a dialog from being confirmed.
 */
package eu.lorrelia.fdaq.awtext;

import java.awt.Checkbox;
import java.awt.GridLayout;

public class QuestionBoolean extends Question<Boolean> {
	private String lbl;
	private boolean def;
	private Checkbox checkbox;

	public QuestionBoolean(boolean def) {
		lbl = null;
		this.def = def;
		initComponents();
	}

	public QuestionBoolean(String label, boolean def) {
		lbl = label;
		this.def = def;
		initComponents();
	}

	private void initComponents() {
		setLayout(new GridLayout(1, 1, 0, 0));
		checkbox = new Checkbox();
		if (lbl != null) {
			checkbox.setLabel(lbl);
		}
		checkbox.setState(def);
		add(checkbox);
	}

	@Override
	public Boolean getAnswer() {
		return checkbox.getState();
	}

	@Override
	public boolean isCurrentlyValid() {
		return true;
	}
}
