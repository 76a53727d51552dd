/*
 * A numeric text field that rounds its text to a set number of decimals and turns its background
 * red when the text is not an acceptable number. Each text change calls checkText, which asks
 * hasValidValue and picks the background colour. Losing focus calls updateText, which rewrites
 * text that parses as a number through adjust. The getters parse the current text again on each
 * call: getValue and getIntValue throw on unparseable text, while the Or variants return the given
 * default whenever hasValidValue fails.
 */
package eu.lorrelia.fdaq.awtext;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class NumericField extends TextField
		implements TextListener, FocusListener {

	private final Color defaultBackground;

	/**
	 * Setters for these limits and for decimal do not re-run checkText, so the background only
	 * reflects new limits after the next text change.
	 */
	private double minValue = Double.NEGATIVE_INFINITY;
	private boolean includeMinValue = true;
	private double maxValue = Double.POSITIVE_INFINITY;
	private boolean includeMaxValue = true;
	private int decimal;

	public NumericField(double value, int decimal) throws HeadlessException {
		super(adjust(value, decimal));
		this.decimal = decimal;
		this.defaultBackground = Color.WHITE;

		this.initEvents();
	}

	private void initEvents() {
		this.addTextListener(this);
		this.addFocusListener(this);
	}

	/**
	 * Replacing the text fires textValueChanged, so the background is rechecked against the
	 * rounded value.
	 */
	private void updateText() {
		final String text = this.getText();
		try {
			final double value = Double.parseDouble(text);
			this.setText(adjust(value, this.decimal));
		} catch (NumberFormatException e) {
			// no text modification in the case of an invalid value
		}
	}

	private void checkText() {
		if (this.hasValidValue()) {
			this.setBackground(this.defaultBackground);
		} else {
			this.setBackground(new Color(0xFFA19C));
		}
	}


	/**
	 * Scales by 10^decimals, rounds and scales back, e.g. 3.14159 with 2 decimals gives 314.159,
	 * then 314, then "3.14"; with 0 decimals it gives an integer string such as "3".
	 */
	private static String adjust(double value, int decimals) {
		if (decimals == 0) {
			return Integer.toString((int) Math.round(value));
		} else {
			double pow = Math.pow(10, decimals);
			return Double.toString(Math.round(value * pow) / pow);
		}
	}

	public boolean hasValidValue() {
		final String text = this.getText();
		try {
			double value = Double.parseDouble(text);
			// With 0 decimals any fraction such as "2.5" fails; an excluded bound fails on
			// equality, e.g. max 10 with includeMaxValue false rejects 10.
			if (this.decimal == 0 && value != Math.round(value))
				throw new NumberFormatException();
			if (value < this.minValue || !this.includeMinValue && value <= this.minValue)
				throw new NumberFormatException();
			if (value > this.maxValue || !this.includeMaxValue && value >= this.maxValue)
				throw new NumberFormatException();
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public double getValue() {
		// Rounds the parsed text to the configured decimals, so "1.239" with 2 decimals returns
		// 1.24.
		return Double.parseDouble(adjust(Double.parseDouble(this.getText()), this.decimal));
	}

	public double getValueOr(double defaultValue) {
		if (this.hasValidValue()) {
			return this.getValue();
		} else {
			return defaultValue;
		}
	}

	public int getIntValue() {
		// Always rounds to a whole number, whatever the decimal setting.
		return Integer.parseInt(adjust(Double.parseDouble(this.getText()), 0));
	}

	public int getIntValueOr(int defaultValue) {
		if (this.hasValidValue()) {
			return this.getIntValue();
		} else {
			return defaultValue;
		}
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMinValue() {
		return this.minValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMaxValue() {
		return this.maxValue;
	}

	public void setIncludeMaxValue(boolean includeMaxValue) {
		this.includeMaxValue = includeMaxValue;
	}

	public boolean getIncludeMaxValue() {
		return this.includeMaxValue;
	}

	public void setIncludeMinValue(boolean includeMinValue) {
		this.includeMinValue = includeMinValue;
	}

	public boolean getIncludeMinValue() {
		return this.includeMinValue;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public int getDecimal() {
		return this.decimal;
	}

	@Override
	public void textValueChanged(TextEvent event) {
		this.checkText();
	}

	@Override
	public void focusLost(FocusEvent event) {
		this.updateText();
	}

	@Override
	public void focusGained(FocusEvent event) {}

}
