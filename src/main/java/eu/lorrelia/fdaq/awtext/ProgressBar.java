package eu.lorrelia.fdaq.awtext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Label;

import javax.swing.Timer;

/**
 * Progress bar component which can be customized with 4 parameters : background colour,
 * foreground colour, border colour, and border thickness.
 */
public class ProgressBar extends Label {

	/**
	 * This is the value last set, always within 0F to 1F after setProgress. shownProgress lags
	 * behind it while a glide runs.
	 */
	private float progress = 0F;
	/** Progression drawn, gliding towards <code>progress</code> */
	private float shownProgress = 0F;
	/** Time in seconds for the drawn progression to reach a new value, 0 to jump */
	private float smoothDuration = 0F;
	private Timer glide;
	private Color barBgColor = new Color(204, 204, 251);
	private Color barFgColor = new Color(128, 128, 128);
	private Color borderColor = new Color(128, 128, 128);
	private int borderWidth = 1;

	/**
	 * Constructs a progress bar with a default width and height and a default progression of
	 * 0% (i.e. set to 0F).
	 */
	public ProgressBar() throws HeadlessException {
		super(" ");
	}

	/**
	 * Set the progression to the given value. The float value is clamped to be between 0F and
	 * 1F
	 *
	 * @param progress the progression
	 */
	public void setProgress(final float progress) {
		// A NaN argument comes back from clamp as NaN. paint then skips the fill, because the
		// range check fails.
		this.progress = Math.clamp(progress, 0F, 1F);
		if (this.glide != null) {
			// Any running glide is stopped first, so two timers never write shownProgress at once.
			this.glide.stop();
		}
		if (this.smoothDuration <= 0F) {
			this.shownProgress = this.progress;
			this.repaint();
			return;
		}
		// The glide starts from the value currently drawn, not from the previous target.
		// Interrupting a glide therefore carries on from where the bar is.
		final float from = this.shownProgress, to = this.progress;
		final long start = System.nanoTime();
		// The Swing Timer fires every 20 ms on the event dispatch thread and stops itself once t
		// reaches 1.
		this.glide = new Timer(20, e -> {
			// t is the elapsed time over the duration, capped at 1. For example, 0.5 s into a 2 s
			// glide from 0.2 to 0.6 gives t = 0.25 and draws 0.3.
			final float t = Math.min(1F, (System.nanoTime() - start) / (this.smoothDuration * 1e9F));
			this.shownProgress = from + (to - from) * t;
			this.repaint();
			if (t >= 1F) {
				((Timer) e.getSource()).stop();
			}
		});
		this.glide.start();
	}

	/**
	 * Return the progression last set.
	 */
	public float getProgress() {
		return this.progress;
	}

	/**
	 * Set the time the drawn progression takes to glide to a new value instead of jumping to it.
	 * @param seconds the duration in seconds, 0 to jump
	 */
	public void setSmoothDuration(final float seconds) {
		this.smoothDuration = seconds;
	}

	/**
	 * Set the colour to be used to draw the progress itself.
	 * @param barFgColor the colour for the progress
	 */
	public void setBarFgColor(final Color barFgColor) {
		this.barFgColor = barFgColor;
	}

	/**
	 * Return the colour used to draw the progress itself.
	 */
	public Color getBarFgColor() {
		return this.barFgColor;
	}

	/**
	 * Set the colour to be used to draw the background.
	 * @param barBgColor the colour for the background
	 */
	public void setBarBgColor(Color barBgColor) {
		this.barBgColor = barBgColor;
	}

	/**
	 * Return the colour used to draw the background.
	 */
	public Color getBarBgColor() {
		return this.barBgColor;
	}

	/**
	 * Set the colour to be used to draw the border.
	 * @param borderColor the colour for the border
	 */
	public void setBorderColor(final Color borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Returns the colour used to draw the border.
	 */
	public Color getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Sets the borderWidth in pixels.
	 * @param borderWidth the border width in pixels
	 */
	public void setBorderWidth(final int borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * Returns the borderWidth in pixels.
	 */
	public int getBorderWidth() {
		return this.borderWidth;
	}

	@Override
	public void paint(final Graphics g) {
		// 2D graphics object
		final Graphics2D g2 = (Graphics2D) g;

		final int w = this.getWidth(), h = this.getHeight();

		// Fills the component with background color
		g2.setColor(this.getBarBgColor() != null ? this.getBarBgColor() : this.getBackground());
        g2.fillRect(0, 0, w, h);

        // Fills progression
        if (this.shownProgress >= 0F && this.shownProgress <= 1F) {
        	// The fill width is rounded down, so 0.999 of a 100 px bar fills 99 px.
        	final int x = (int) Math.floor(w * this.shownProgress);
			g2.setColor(this.getBarFgColor() != null ? this.getBarFgColor() : this.getForeground());
	        g2.fillRect(0, 0, x, h);
        }

        // Draws border
        if (this.borderWidth > 0) {
        	g2.setColor(this.borderColor);
        	// The border is drawn as nested 1-pixel rectangles working inward, stopping before
        	// they pass the middle of the smaller side. For example, a width of 3 on a 10x4 bar
        	// draws only 2.
        	for (int i = 0; i < this.borderWidth && 2 * i < Math.min(w, h); i++) {
        		g2.drawRect(i, i, w - 2 * i - 1, h - 2 * i - 1);
        	}
        }
	}

}
