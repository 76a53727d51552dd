/*
 * Builds one composite plane from a sequence of planes of equal size, keeping for each tile the
 * pixels of the plane whose surroundings score the highest Laplacian variance. Callers set the
 * ROI, call update once per plane, then read getProjection. laplacianVars holds the best score
 * seen per pixel and result holds that plane's values.
 */
package eu.lorrelia.fdaq.reduce;

import java.awt.Rectangle;

/* Projection by variance of a 3x3 Laplacian kernel
 * 
 * { "0 -1 1", "-1 0 1", "0 0 -4", "1 0 1", "0 1 1" } 
 */
class SharpProjection {
	/**
	 * Each row is {dx, dy, weight}: the four direct neighbours weigh 1 and the centre -4.
	 */
	private static final int[][] KERNEL = { { 0, -1, 1 }, { -1, 0, 1 }, { 0, 0, -4 }, { 1, 0, 1 }, { 0, 1, 1 } };

	private final int width;
	private final int height;
	private final int[] window;
	private final int[] step;

	private final float[] result;
	private final double[] laplacianVars;

	private Rectangle roi;

	public SharpProjection(int width, int height, final int[] window, final int[] step) {
		this.width = width;
		this.height = height;

		// A window array shorter than two falls back to 3x3, and a short step array to one tile
		// covering the whole image.
		this.window = (window.length >= 2) ? window : new int[] { 3, 3 };
		this.step = (step.length >= 2) ? step : new int[] { width, height };

		this.result = new float[width * height];
		this.laplacianVars = new double[width * height];

		this.roi = new Rectangle(0, 0, width, height);
	}

	/**
	 * Null means the whole image; the ROI must lie inside the image, since neighbour reads are
	 * only kept within its interior.
	 */
	public void setROI(Rectangle roi) {
		if (roi == null) roi = new Rectangle(0, 0, width, height);
		this.roi = roi;
	}

	public void update(final float[] vox) {
		// Tiles the ROI by step; each tile is scored on a window centred on the tile centre and
		// clipped to the ROI. Example: x=10, step 5, window 10 gives centre 12.5, minX 8, maxX 18,
		// so 11 columns.
		for (int x = this.roi.x; x < this.roi.x + this.roi.width; x = x + this.step[0]) {
			final int minX = (int) Math.max(this.roi.x, Math.round(x + this.step[0] / 2.0 - this.window[0] / 2.0));
			final int maxX = (int) Math.min(this.roi.x + this.roi.width, Math.round(x + this.step[0] / 2.0 + this.window[0] / 2.0));
			for (int y = this.roi.y; y < this.roi.y + this.roi.height; y = y + this.step[1]) {
				final int minY = (int) Math.max(this.roi.y, Math.round(y + this.step[1] / 2.0 - this.window[1] / 2.0));
				final int maxY = (int) Math.min(this.roi.y + this.roi.height, Math.round(y + this.step[1] / 2.0 + this.window[1] / 2.0));

				fillIfBetter(getLaplacianVar(vox, new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1)),
						new Rectangle(x, y, Math.min(this.width - x, this.step[0]), Math.min(this.height - y, this.step[1])), vox);
			}
		}
	}

	private double getLaplacianVar(final float[] vox, final Rectangle range) {
		final double[] convolution = new double[range.width * range.height];

		for (int i = 0; i < convolution.length; i++) {
			int x = range.x + i % range.width;
			int y = range.y + Math.floorDiv(i, range.width);
			
			// Skipped entries stay zero yet still count in the variance below.
			if (x < this.roi.x + 1 || x >= this.roi.x + this.roi.width - 1 || y < this.roi.y + 1 || y >= this.roi.y + this.roi.height - 1) {
				continue; // Do not process edges
			}

			for (int k = 0; k < KERNEL.length; k++) {
				final int ix = x + KERNEL[k][0];
				final int iy = y + KERNEL[k][1];
				convolution[i] += KERNEL[k][2] * vox[iy * this.width + ix];
			}
		}

		return variance(convolution);
	}

	/**
	 * Population variance: the squared deviations are divided by the count, not count minus one.
	 */
	private double variance(final double[] values) {
		double sum = 0.0;
		for (int i = 0; i < values.length; i++) {
			sum = sum + values[i];
		}
		final double mean = sum * 1.0 / values.length;

		double temp = 0;
		for (int i = 0; i < values.length; i++) {
			temp = temp + (values[i] - mean) * (values[i] - mean);
		}

		return temp / values.length;
	}

	private void fillIfBetter(final double value, final Rectangle range, final float[] vox) {
		for (int x = 0; x < range.width; x++) {
			for (int y = 0; y < range.height; y++) {
				int i = (range.y + y) * this.width + (range.x + x);
				
				// Strictly greater, so ties keep the earlier plane, and a pixel whose score never
				// exceeds the initial 0 stays 0 in the result.
				if (value > this.laplacianVars[i]) {
					this.laplacianVars[i] = value;
					this.result[i] = vox[i];
				}
			}
		}
	}

	public float[] getProjection() {
		return this.result;
	}
}
