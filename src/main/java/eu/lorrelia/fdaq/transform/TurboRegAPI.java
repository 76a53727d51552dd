package eu.lorrelia.fdaq.transform;

import ij.IJ;

import java.awt.Rectangle;

/**
 * The Class TurboRegAPI.
 */
class TurboRegAPI {

	/** The Constant TURBOREG_NAME. */
	private static final String TURBOREG_NAME = "TurboReg_";

	
	/**
	 * Align the two images using the TurboReg plugin.
	 *
	 * @param input the name of the input image
	 * @param reference the name of the reference image
	 * @param roi the region of interest
	 * @param transformation the transformation
	 * @param points the anchor points
	 * @return the object
	 */
	public Object align(String input, String reference, Rectangle roi, int transformation, double... points) {
		
		String t = null;
		// Codes 0 to 3 map to TurboReg transformation names. Any other code leaves t null.
		switch (transformation) {
		case 0:
			t = "translation";
			break;
		case 1:
			t = "rigidBody";
			break;
		case 2:
			t = "scaledRotation";
			break;
		case 3:
			t = "affine";
			break;
		}
		// Rejecting here means the plugin never runs with an unknown transformation.
		if (t == null) {
			throw new IllegalArgumentException("Invalid transformation: " + transformation + ". Expected 0-3.");
		}
		
		// Width and height become right and bottom corners, e.g. x=10, width=100 gives 10 to 110.
		// Input and reference use the same crop.
		return IJ.runPlugIn(TURBOREG_NAME, new TurboRegAPIArgument()
		 .startAlign().addFile(input, roi.x, roi.y, roi.x + roi.width, roi.y + roi.height)
		  .addFile(reference, roi.x, roi.y, roi.x + roi.width, roi.y + roi.height).setTransformation(t).addPoints(points).hideOutput().getCommand());
	}
	
	/**
	 * Transform an image using the TurboReg plugin.
	 *
	 * @param input the name of the input image
	 * @param x the x offset
	 * @param y the y offset
	 * @param transformation the transformation
	 * @param points the anchor points
	 * @return the object
	 */
	public Object transform(String input, int x, int y, int transformation, double... points) {
		// Same code-to-name mapping as align, so a change to one must be made in both.
		String t = null;
		switch (transformation) {
		case 0:
			t = "translation";
			break;
		case 1:
			t = "rigidBody";
			break;
		case 2:
			t = "scaledRotation";
			break;
		case 3:
			t = "affine";
			break;
		}
		if (t == null) {
			throw new IllegalArgumentException("Invalid transformation: " + transformation + ". Expected 0-3.");
		}
		
		return IJ.runPlugIn(TURBOREG_NAME, new TurboRegAPIArgument().startTransform().addFile(input, x, y).setTransformation(t).addPoints(points).hideOutput().getCommand());
	}

}
