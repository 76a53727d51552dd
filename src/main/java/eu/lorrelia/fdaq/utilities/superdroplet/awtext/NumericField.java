/*
 * A text field that shows a warning background whenever its text does not parse as a double. When
 * it loses focus, it rounds a parsable value to a fixed number of decimal places. It registers
 * itself as its own text and focus listener, so both steps run on its own events.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class NumericField extends TextField implements TextListener, FocusListener {
	/**
	 * This implementation of TextField highlights values that are not real numbers (double or float)
	 * and rounds the value when the focus is lost
	 */
	private final Color defaultBackground;
	private final int decimal;
	
	public NumericField(double defaultValue, int decimal) throws HeadlessException {
		super("" + defaultValue);
		this.decimal = decimal;
		defaultBackground = Color.WHITE;
		initEvent();
	}
	
	private void initEvent() {
		addTextListener(this);
		addFocusListener(this);
	}

	@Override
	public void textValueChanged(TextEvent e) {
		TextField t = (TextField)e.getSource();
		String val = t.getText();
		
		try {
			Double.parseDouble(val);
			t.setBackground(defaultBackground);
		} catch(NumberFormatException err) {
			t.setBackground(new Color(0xFFA19C));
		}
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		TextField t = (TextField)e.getSource();
		String val = t.getText();
		
		try {
			double out = Double.parseDouble(val);
			double factor = Math.pow(10, decimal);
			// With decimal 2, 3.14159 becomes round(314.159) / 100 = 3.14. A negative decimal
			// rounds to tens: with -1, 123 becomes 120.
			out = Math.round(out * factor) / factor;
			t.setText("" + out);
		} catch(NumberFormatException err) {}
	}
}
