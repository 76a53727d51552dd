package eu.lorrelia.fdaq.awtext;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Panel used as a gap. It records the sizes it was given so duplicate can reproduce them.
 */
public class Separator extends Panel {

	/** Size declared at creation of the separator */
	private Dimension minimum = null, maximum = null, preferred = null;

	public Separator() {
		super();
	}

	public Separator(int width, int height) {
		super();
		setMinimumSize(new Dimension(width, height));
		setMaximumSize(new Dimension(width, height));
		setPreferredSize(new Dimension(width, height));
	}

	/**
	 * Horizontal: thickness w, with width from 1 up to Integer.MAX_VALUE. Vertical swaps the axes.
	 */
	public Separator(int w, boolean horizontal) {
		super();
		if (horizontal) {
			setMinimumSize(new Dimension(1, w));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, w));
			setPreferredSize(new Dimension(1, w));
		} else {
			setMinimumSize(new Dimension(w, 1));
			setMaximumSize(new Dimension(w, Integer.MAX_VALUE));
			setPreferredSize(new Dimension(w, 1));
		}
	}

	/**
	 * Override the {@code setMinimumSize} method so that the <code>Separator</code> can
	 * keep track of the minimum size when duplicating.
	 *
	 * @param dimension the minimum size allowed for the <code>Separator</code>
	 */
	@Override
	public void setMinimumSize(Dimension dimension) {
		this.minimum = dimension;
		super.setMinimumSize(dimension);
	}

	/**
	 * Override the {@code setMaximumSize} method so that the <code>Separator</code> can
	 * keep track of the maximum size when duplicating.
	 *
	 * @param dimension the maximum size allowed for the <code>Separator</code>
	 */
	@Override
	public void setMaximumSize(Dimension dimension) {
		this.maximum = dimension;
		super.setMaximumSize(dimension);
	}

	/**
	 * Override the {@code setPreferredSize} method so that the <code>Separator</code> can
	 * keep track of the preferred size when duplicating.
	 *
	 * @param dimension the preferred size allowed for the <code>Separator</code>
	 */
	@Override
	public void setPreferredSize(Dimension dimension) {
		this.preferred = dimension;
		super.setPreferredSize(dimension);
	}

	/**
	 * Any size never set stays null in the copy. The copy receives the same Dimension instances,
	 * not copies.
	 */
	public Separator duplicate() {
		// construct separator with blank size and then declare size that is recorded
		Separator myDuplicate = new Separator(); // values of preferred, max an min sizes are blank

		myDuplicate.setMaximumSize(maximum);
		myDuplicate.setMinimumSize(minimum);
		myDuplicate.setPreferredSize(preferred);

		return myDuplicate;
	}

	@Override
	public Insets getInsets() {
		// Zero insets, so the whole area of the panel is the gap.
		return new Insets(0, 0, 0, 0);
	}

}
