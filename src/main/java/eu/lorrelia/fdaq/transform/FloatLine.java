package eu.lorrelia.fdaq.transform;

import ij.process.ImageProcessor;

/**
 * A straight line between two points with sub-pixel coordinates, whose profile
 * is read as floats.
 */
class FloatLine {

	private final double x0;
	private final double y0;
	private final double x1;
	private final double y1;

	/**
	 * @param x0 X of the start point
	 * @param y0 Y of the start point
	 * @param x1 X of the end point
	 * @param y1 Y of the end point
	 */
	public FloatLine(double x0, double y0, double x1, double y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	/**
	 * Gets the profile along the line with the same steps as
	 * {@link ImageProcessor#getLine(double, double, double, double)}:
	 * round(length) interpolated samples from the start point on, 0 outside
	 * the image.
	 *
	 * @param ip the image to read
	 * @return the values along the line
	 */
	public float[] getPixelsAsFloat(ImageProcessor ip) {
		double dx = x1 - x0;
		double dy = y1 - y0;
		// One sample per unit of rounded length. The start point is included and the end point is
		// not, e.g. (0,0) to (3,4) gives 5 samples in steps of (0.6, 0.8). A length below 0.5
		// gives an empty array.
		int n = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
		float[] pixels = new float[n];
		for (int i = 0; i < n; i++) {
			pixels[i] = (float) ip.getInterpolatedValue(x0 + i * dx / n, y0 + i * dy / n);
		}
		return pixels;
	}
}
