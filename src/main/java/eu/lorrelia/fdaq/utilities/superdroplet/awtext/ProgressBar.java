/*
 * A Label that paints itself as a progress bar. setProgress clamps the fraction to 0–1 and
 * repaints. paint then fills the whole area with the bar background, fills a left-aligned part
 * proportional to progress, and draws nested border rectangles inward.
 */
package eu.lorrelia.fdaq.utilities.superdroplet.awtext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Label;

public class ProgressBar extends Label {
	/**
	 * A simple custom AWT Component to render a progression bar
	 */
	private float progress = 0;	// (0;1)
	private Color barBgColor = new Color(0xCCCCFB);
	private Color barFgColor = new Color(0x808080);
	private Color borderColor = new Color(0x808080);	// Frame around the bar
	private int borderWidth = 1;

	public ProgressBar() throws HeadlessException {
		super(" ");
	}
	
	public void setProgress(float progress) {
		this.progress = Math.clamp(progress, 0f, 1f);
		this.repaint();
	}
	
	public void setBarFgColor(Color color) {barFgColor = color;}
	public Color getBarFgColor() {return barFgColor;}
	public void setBarBgColor(Color color) {barBgColor = color;}
	public Color getBarBgColor() {return barBgColor;}
	public void setBorderColor(Color c) {borderColor = c;}
	public Color getBorderColor() {return borderColor;}
	public void setBorderWidth(int w) {borderWidth = w;}
	public int getBorderWidth() {return borderWidth;}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		int panelWidth = getWidth();
		int panelHeight = getHeight();
		
		// Draw the background
		g2.setColor((getBarBgColor() != null) ? getBarBgColor():getBackground());
		g2.fillRect(0, 0, panelWidth, panelHeight);
		
		// Draw the content
		if(progress >= 0 && progress <= 1) {
			// Floor of width times fraction: a 200-pixel bar at 0.456 fills 91 pixels.
			int progressWidth = (int) Math.floor(panelWidth * progress);
			// A null bar colour falls back to the component's own foreground or background colour.
			g2.setColor((getBarFgColor() != null) ? getBarFgColor():getForeground());
			g2.fillRect(0, 0, progressWidth, panelHeight);
		}
		
		// Draw the border
		if(borderWidth > 0) {
			g2.setColor(borderColor);
			// Each pass draws one rectangle one pixel further inward. The loop also stops once the
			// inset reaches half the shorter side, so a 4-pixel-high bar shows at most 2 rings
			// whatever borderWidth is.
			for(int i = 0; i < borderWidth && (2 * i) < Math.min(panelWidth, panelHeight); i++) {
				g2.drawRect(i, i, panelWidth - 2 * i - 1, panelHeight - 2 * i - 1);
			}
		}
	}
}
