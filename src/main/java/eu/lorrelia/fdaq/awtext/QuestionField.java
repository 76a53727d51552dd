package eu.lorrelia.fdaq.awtext;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * A text-field question with an optional label, an optional suffix and an optional predicate.
 * Changes in validity are reported through notifyChangeOfValidity.
 */
public class QuestionField extends Question<String> {
	private final String lbl, def, suf;
	private Predicate<String> predicate; // used for the validation of the user's input
	private Label label;
	private TextField field;
	private Label suffix;
	private Color defaultColor;

	/** Boolean to record whether last update of the <code>QuestionField</code>'s validation state
	 * asserts a valid user's input. */
	private boolean valid = true;

	/**
	 * Every constructor ends with updateBackground and then a fresh validity check. The initial
	 * colour and state therefore reflect the default text before any edit.
	 */
	public QuestionField(String def) {
		lbl = null;
		this.def = def;
		suf = null;
		predicate = null;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	public QuestionField(String def, Predicate<String> p) {
		lbl = null;
		this.def = def;
		suf = null;
		predicate = p;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	public QuestionField(String label, String def) {
		lbl = label;
		this.def = def;
		suf = null;
		predicate = null;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	public QuestionField(String label, String def, Predicate<String> p) {
		lbl = label;
		this.def = def;
		suf = null;
		predicate = p;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	public QuestionField(String label, String def, String suffix) {
		lbl = label;
		this.def = def;
		suf = suffix;
		predicate = null;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	public QuestionField(String label, String def, String suffix, Predicate<String> p) {
		lbl = label;
		this.def = def;
		suf = suffix;
		predicate = p;
		initComponents(); initEvents();
		updateBackground();
		valid = isCurrentlyValid(); // update validity value if needed
	}

	private void initComponents() {
		// cells counts the label, the field and the suffix. The grid never exceeds two columns;
		// with all three, the field and suffix share the second cell in a nested panel.
		int cells = 1 + ((lbl != null) ? 1 : 0) + ((suf != null) ? 1 : 0);
		setLayout(new GridLayout(1, Math.min(cells, 2), 4, 0));
		if (lbl != null) {
			label = new Label(lbl);
			add(label);
		}
		field = new TextField(def);
		// The field's own background is captured before any recolouring, so a valid answer can
		// restore it. It falls back to white if none is set.
		defaultColor = field.getBackground() ==  null ? Color.WHITE : field.getBackground();
		if (cells == 3) {
			Panel p = new Panel();
			p.setLayout(new GridLayout(1, 2, 4, 0));
			suffix = new Label(suf);
			p.add(field);
			p.add(suffix);
			add(p);
		} else {
			add(field);
			if (suf != null) {
				suffix = new Label(suf);
				add(suffix);
			}
		}

	}

	private void initEvents() {
		field.addTextListener(e -> {
			updateBackground();
			// Only transitions are reported. Typing that keeps the answer valid, or keeps it
			// invalid, sends no notification.
			if (valid != isCurrentlyValid()) {
				valid = !valid; // switch validation state
				notifyChangeOfValidity(valid);
			}
		});
	}

	/**
	 * Assign the background colour of the text field displaying the current answer such that
	 * the user can see in each case whether the answer is valid. A valid answer will assign
	 * a background colour to the default one while an empty or invalid answer will assign it
	 * a red colour.
	 */
	private void updateBackground() {
		// Empty text is shown red even when no predicate rejects it, while isCurrentlyValid still
		// reports it as valid.
		if (!"".equals(this.field.getText()) && isCurrentlyValid()) {
			this.field.setBackground(this.defaultColor);
		} else {
			this.field.setBackground(new Color(0xFFA19C));
		}
	}

	@Override
	public boolean isCurrentlyValid() {
		String myAnswer = field.getText();
		// With no predicate, every answer is valid, including the empty one.
		return predicate == null || predicate.test(myAnswer);
	}

	/**
	 * The new rule is joined with and(), which stops at the first false. Neither the background
	 * nor the stored validity is refreshed here, so the rule shows only after the next text
	 * change.
	 */
	public void addStringValidation(Predicate<String> p) {
		/**
		 * Add a new acceptation criterium for the user's string answer. To pass the
		 * validation, this new predicate must now be satisfied in addition to any
		 * preexisting predicate. If the new test fails, the color of the text field
		 * displaying the answer will turn red.
		 *
		 * @param p new predicate on which the user's string answer must validate
		 */
		if (predicate == null) predicate = p;
		else predicate = predicate.and(p);
	}

	@Override
	public String getAnswer() {
		return field.getText();
	}

	public int getAnswerAsInt() {
		// Throws NumberFormatException for text that is not an int, including text with
		// surrounding spaces or values outside the int range.
		return Integer.parseInt(field.getText());
	}

	public double getAnswerAsDouble() {
		return Double.parseDouble(field.getText());
	}

	public static class NumericPredicateFactory {
		public static Predicate<String> integerWithinInterval(int min, int max, boolean lin, boolean rin) {
			/**
			 * Return a predicate allowing to check whether a string contains exactly an 
			 * integer between values <code>min</code> and <code>max</code>.
			 * If <code>min</code> and/or <code>max</code> are to be included in the 
			 * validation, <code>lin</code> and <code>rin</code> must be set to true.
			 * 
			 * @param min left bound of the interval
			 * @param max right bound of the interval
			 * @param lin whether min should be included in the validation
			 * @param rin whether max should be included in the validation
			 * 
			 * @return a <code>Predicate<String></code>
			 */
			return new Predicate<String>() {
				@Override
				public boolean test(String s) {
					try {
						int myInt = Integer.parseInt(s);
						// Excluded bounds are rejected by equality. For example, min 0 with lin
						// false rejects "0" but accepts "1". Unparsable text or values outside the
						// int range end in the catch and fail.
						if (myInt < min || (!lin && myInt == min)) return false;
						if (myInt > max || (!rin && myInt == max)) return false;
						return true;
					} catch (NumberFormatException nfe) {
						return false;
					}
				}
			};
		}

		public static Predicate<String> positiveInteger() {
			// The lower bound 0 is excluded and MAX_VALUE is included, so this accepts 1 to
			// 2147483647.
			return integerWithinInterval(0, Integer.MAX_VALUE, false, true);
		}

		public static Predicate<String> negativeInteger() {
			return integerWithinInterval(Integer.MIN_VALUE, 0, true, false);
		}

		public static Predicate<String> nonNegativeInteger() {
			return integerWithinInterval(0, Integer.MAX_VALUE, true, true);
		}

		public static Predicate<String> nonPositiveInteger() {
			return integerWithinInterval(Integer.MIN_VALUE, 0, true, true);
		}

		public static Predicate<String> doubleWithinInterval(double min, double max, boolean lin, boolean rin) {
			/**
			 * Return a predicate allowing to check whether a string contains exactly a
			 * double between values <code>min</code> and <code>max</code>.
			 * If <code>min</code> and/or <code>max</code> are to be included in the
			 * validation, <code>lin</code> and <code>rin</code> must be set to true.
			 *
			 * @param min left bound of the interval
			 * @param max right bound of the interval
			 * @param lin whether min should be included in the validation
			 * @param rin whether max should be included in the validation
			 *
			 * @return a <code>Predicate<String></code>
			 */
			return new Predicate<String>() {
				@Override
				public boolean test(String s) {
					try {
						// Unlike parseInt above, parseDouble trims surrounding whitespace. " 2.5 "
						// passes here where " 2 " fails the integer test.
						double myDbl = Double.parseDouble(s);
						if (myDbl < min || (!lin && myDbl == min)) return false;
						if (myDbl > max || (!rin && myDbl == max)) return false;
						return true;
					} catch (NumberFormatException nfe) {
						return false;
					}
				}
			};
		}
		public static Predicate<String> positiveDouble() {
			return doubleWithinInterval(0, Double.MAX_VALUE, false, true);
		}

		public static Predicate<String> negativeDouble() {
			// The lower bound is -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
			// positive double.
			return doubleWithinInterval(-Double.MAX_VALUE, 0, true, false);
		}

		public static Predicate<String> nonNegativeDouble() {
			return doubleWithinInterval(0, Double.MAX_VALUE, true, true);
		}

		public static Predicate<String> nonPositiveDouble() {
			return doubleWithinInterval(-Double.MAX_VALUE, 0, true, true);
		}
	}

	public static class StringPredicateFactory {
		public static Predicate<String> among(String[] lbl) {
			/**
			 * Return a predicate allowing to check whether a string corresponds exactly to
			 * any string in the <code>String[]</code> input.
			 *
			 * @param lbl the array of possible strings.
			 *
			 * @return a <code>Predicate<String></code>
			 */
			return new Predicate<String>() {
				@Override
				public boolean test(String s) {
					// This is a case-sensitive exact match, and a null answer matches nothing.
					return Arrays.stream(lbl).anyMatch(l -> l.equals(s));
				}
			};
		}

		public static Predicate<String> amongCaseInsensitive(String[] lbl) {
			/**
			 * Return a predicate allowing to check whether a string corresponds exactly to
			 * any string in the <code>String[]</code> input. Unlike in the
			 * <code>among</code> method, it allows here the user's answer to have a
			 * capitalized letter in the case this question was supposed to obtain the
			 * lower case equivalent character.
			 *
			 * @param lbl the array of possible strings.
			 *
			 * @return a <code>Predicate<String></code>
			 */
			return new Predicate<String>() {
				@Override
				public boolean test(String s) {
					return Arrays.stream(lbl).anyMatch(l -> l.equalsIgnoreCase(s));
				}
			};
		}
	}
}
