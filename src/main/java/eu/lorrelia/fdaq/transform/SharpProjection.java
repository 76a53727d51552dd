package eu.lorrelia.fdaq.transform;

import java.awt.Rectangle;

/**
 * The Class SharpProjection.
 */
class SharpProjection {
	
	/** The Constant KERNEL. [x,y,weight] */
	private static final int[][] KERNEL = {{0, -1, 1}, {-1, 0, 1}, {0, 0, -4}, {1, 0, 1}, {0, 1, 1}};
	
	/** The width. */
	private final int width;
	
	/** The height. */
	private final int height;
	
	/** The window size. */
	private final int[] window;
	
	/** The shift step. */
	private final int[] step;
	
	/** The result image. */
	private final float[] result;
	
	/** The Laplacian vars. */
	private final double[] laplacianVars;
	
	/** The roi. */
	private Rectangle roi;
	

	/**
	 * Instantiates a new sharper projection by aggregating the in-focus pixels weighted by Laplacian variance. 
	 *
	 * @param width the width
	 * @param height the height
	 * @param window the window size
	 * @param step the shift step
	 */
	public SharpProjection(int width, int height, int[] window, int[] step) {
			
		this.width = width;
		this.height = height;
		// With fewer than two entries the window falls back to 3x3. The step falls back to the
		// full image size, so the ROI gets a single tile starting at its corner.
		this.window = window.length >= 2 ? window : new int[] {3, 3};
		this.step = step.length >= 2 ? step : new int[] {width, height};
		
		result = new float[width * height];
		laplacianVars = new double[width * height];
		roi = new Rectangle(0, 0, width, height);
	}
	

	/**
	 * Sets the region of interest.
	 *
	 * @param roi the new roi
	 */
	public void setROI(Rectangle roi) {
		// A null ROI resets to the whole image.
		if(roi == null) roi = new Rectangle(0, 0, width, height);
		this.roi = roi;
	}


	/**
	 * Update the current projection.
	 * For each window, its Laplacian variance will be computed to weight the contribution to the final projection. 
	 *
	 * @param projData the projection data
	 */
	public void update(float[] projData) {
		
		for(int x = roi.x; x < roi.x + roi.width; x += step[0]) {
			// Centres the window on the middle of the step tile and clamps it to the ROI. Example
			// with x=10, step 4, window 3: round(10.5)=11 and round(13.5)=14, so the window spans
			// x 11..14.
			int minWidth = (int) Math.max(roi.x, Math.round(x + step[0] / 2.0 - window[0] / 2.0));
			int maxWidth = (int) Math.min(roi.x + roi.width, Math.round(x + step[0] / 2.0 + window[0] / 2.0));
			
			for(int y = roi.y; y < roi.y + roi.height; y += step[1]) {
				int minHeight = (int) Math.max(roi.y, Math.round(y + step[1] / 2.0 - window[1] / 2.0));
				int maxHeight = (int) Math.min(roi.y + roi.height, Math.round(y + step[1] / 2.0 + window[1] / 2.0));
				
				// The +1 makes the max bound inclusive, so a clamped window can be one pixel wider
				// than window[0].
				double laplacianVar = getLaplacianVar(projData, new Rectangle(minWidth, minHeight, maxWidth - minWidth + 1, maxHeight - minHeight + 1));
				// The filled tile is clipped to the image size, not to the ROI.
				fillIfBetter(laplacianVar, new Rectangle(x, y, Math.min(width - x, step[0]), Math.min(height - y, step[1])), projData);
			}
		}
	}
	
	/**
	 * Gets the Laplacian variance using the given convolution matrix.
	 *
	 * @param projData the projection data
	 * @param roi the local region of interest
	 * @return the Laplacian variance
	 */
	private double getLaplacianVar(float[] projData, Rectangle roi) {
		
		// Convolution
		double[] tmp = new double[roi.width * roi.height];
		for (int i = 0; i < tmp.length; ++i) { // matrix member
			
			int x = roi.x + i % roi.width;
			int y = roi.y + Math.floorDiv(i, roi.width);
			
			// Skip boundaries
			if(x < this.roi.x + 1 || x >= this.roi.x + this.roi.width - 1 || y < this.roi.y + 1 || y >= this.roi.y + this.roi.height - 1) {
				continue;
			}
			
			for (int ii = 0; ii < KERNEL.length; ++ii) { // convolution matrix
				int xx = x + KERNEL[ii][0];
				int yy = y + KERNEL[ii][1];
				// projData must be row-major with rows of the full image width, even when the ROI
				// is smaller.
				int pos = yy * width + xx;			
				tmp[i] += projData[pos] * KERNEL[ii][2]; // Image * Laplacian
			}
		}
		
		// Compute variance
		return variance(tmp);
	}
	
	/**
	 * Compute variance.
	 *
	 * @param dataArray the data array
	 * @return the variance
	 */
	private double variance(double[] dataArray) {
		
		double sum = 0;
			
		for (int i = 0; i < dataArray.length; ++i) {
			sum += dataArray[i];
		}
		
		// An empty array gives a NaN mean and variance, and fillIfBetter then never replaces
		// anything, because comparisons with NaN are false.
		double mean = sum * 1d / dataArray.length;
		double variance = 0d;
		
		for (int i = 0; i < dataArray.length; ++i) {
			variance += (dataArray[i] - mean) * (dataArray[i] - mean);
		}
		
		// Population variance: divides by n, not n-1.
		variance /= dataArray.length;
		
		return variance;
	}

	/**
	 * Fills the current projection if a given criteria is satisfied.
	 * The current Laplacian var is compared with the previous one; if the current is higher, fill the pixel values.
	 *
	 * @param currentVar the current Laplacian variance
	 * @param roi the region of interest
	 * @param projData the projection data
	 */
	private void fillIfBetter(double currentVar, Rectangle roi, float[] projData) {
		for(int x = 0; x < roi.width; ++x) {
			for(int y = 0; y < roi.height; ++y) {
				
				int pos = (roi.y + y) * width + (roi.x + x);
				// Strictly greater, so ties keep the earlier pixel. Stored variances start at 0,
				// so a tile whose variance stays 0 leaves its result at 0.
				if(currentVar > laplacianVars[pos]) {
					laplacianVars[pos] = currentVar; // New Laplacian variance
					result[pos] = projData[pos]; // Assign new pixel value
				}
			}
		}
	}


	/**
	 * Gets the projection.
	 *
	 * @return the projection result
	 */
	public float[] getProjection() {
		// Returns the live buffer, so later calls to update change the returned array.
		return result;
	}
}
