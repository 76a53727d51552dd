package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.imagejext.FutureIJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

/**
 * Polar Reslice
 * 
 * <p>This class provides an interface to transform a circular image onto a rectangular reference, a.k.a. polar reslicing.
 * A stack can also be transformed simultaneously, resulting in a stack of polar images (from slice 1 to N).
 */
public class Polar_Reslice implements PlugIn {

	// Plugin name -------------------------------------------------------------------------------------------------------
	private static final String PLUGIN_NAME = "Polar Reslice";
	
	// Default values ---------------------------------------------------------------------------------------------------
	private static final int DEFAULT_NUMANGLES = 360;
	/**
	 * -1 selects the image centre, and a radius of 0 selects an automatic radius in getROI(image,
	 * centerX, centerY, radius, angle).
	 */
	private static final int DEFAULT_CENTERX = -1; 
	private static final int DEFAULT_CENTERY = -1; 
	private static final int DEFAULT_RADIUS = 0;  
	private static final boolean DEFAULT_COUNTER_CLOCKWISE = false; 
	private static final boolean DEFAULT_FLIP_Y = false;
	private static final boolean DEFAULT_SLICEALL = true;
	
	// Fields ------------------------------------------------------------------------------------------------------------
	private int numAngles;
	private double centerX;
	private double centerY;
	private double radius;
	private boolean sliceAll;
	/**
	 * Holds the Counter_Clockwise option, because reversing the columns reverses the direction of
	 * the angles.
	 */
	private boolean flipX;
	private boolean flipY;
	private boolean showError = true;
	
	/**
	 * Runs the plugin.
	 * It first determines the origin and radius from the line ROI or uses the image center as the origin. 
	 * Then, a dialog displays requesting parameters.
	 *
	 * @param arg the arg
	 */
	@Override
	public void run(String arg) {
		// Get the image
		ImagePlus image = IJ.getImage();
		
		// Null only for a non-line ROI, after the error was shown.
		Line roi = getROI(image);
		if (roi == null) return;
		
		// Read macro options
		if (Macro.getOptions() == null) {
			if(!processParameterDialog(image, roi)) return;
		} else {
            if (!parseParameters(Macro.getOptions())) return;
        }

		// Only the angle of the user line is kept. The centre and radius come from the dialog or
		// the macro options.
		ImagePlus transformed = process(
				image, getROI(image, centerX, centerY, radius, roi.getAngle()), numAngles, sliceAll, flipX, flipY);
		
		transformed.show();
	}
	
	/**
	 * Processes the polar reslicing operation.
	 * Given a line, all pixels under that line will be used as the reference axis. Angles will define how many pixels to be 
	 * sampled along the circumference. The method produces an horizontal linearized polar transformed image.
	 * 
	 * @param image the input image
	 * @param line the line used to determine (radius, center, angle)
	 * @param angles the angle numbers to be used
	 * @param useStack true to transform the whole stack
	 * @param flipX set to flip the resulting X axis
	 * @param flipY set to flip the resulting Y axis
	 * @return a new ImagePlus object with data subject to the polar reslicing operation
	 */
	public ImagePlus process(ImagePlus image, Line line, int angles, boolean useStack, boolean flipX, boolean flipY) {

		// Automatic count gives one column per pixel of circumference at the radius, e.g. radius
		// 100 gives ceil(628.3) = 629.
		if(angles <= 0) angles = (int) Math.ceil(2 * Math.PI * line.getRawLength());

		String title = "Polar of " + image.getTitle();
		title = FutureIJ.getUniqueName(title, true);

		double radius = line.getRawLength();
		int x0 = line.x1;
		int y0 = line.y1;
		
		double offsetAngle = Math.toRadians(-line.getAngle()); // degrees with y up, to radians with y down

		ImagePlus t;
		if(useStack){
			// Each spoke has length radius, so FloatLine returns round(radius) samples, which
			// fills the image height. Keeping the channel, slice and frame counts makes target
			// plane z match source plane z + 1.
			t = IJ.createHyperStack(title, angles, (int) Math.round(line.getRawLength()), image.getNChannels(), image.getNSlices(), image.getNFrames(), image.getBitDepth());
		} else {
			// A single plane reads image.getProcessor(), which is the current slice.
			t = IJ.createImage(title, angles, (int) Math.round(radius), 1, image.getBitDepth());
		}

		ImageStack targetStack = t.getImageStack();
		ImageStack sourceStack = image.getImageStack();
		
		for (int z = 0; z < targetStack.getSize(); ++z) {
			
			for (int a = 0; a < angles; ++a) {
				// Column a is the spoke at offsetAngle + a * 360 / angles degrees, and row r lies
				// at distance r from the centre. With 360 angles each column is 1 degree apart,
				// and column 0 points along the line.
				double x1 = x0 + radius * Math.cos(offsetAngle + (a * 2 * Math.PI) / angles);
				double y1 = y0 + radius * Math.sin(offsetAngle + (a * 2 * Math.PI) / angles);
				ImageProcessor sourceProcessor = useStack ? sourceStack.getProcessor(z + 1) : image.getProcessor();
				FloatLine profile = new FloatLine(x0, y0, x1, y1);
				float[] pixels = profile.getPixelsAsFloat(sourceProcessor);
				// Writes the spoke as a one-pixel-wide column at x = a.
				targetStack.setVoxels(a, 0, z, 1, pixels.length, 1, pixels);
			}
		}
		
		// Flips apply after all columns are written. A horizontal flip reverses the angle order
		// and a vertical flip puts the outer radius at the top.
		if(flipX || flipY){
			for (int z = 0; z < targetStack.getSize(); ++z) {
				if(flipX) {
					targetStack.getProcessor(z + 1).flipHorizontal();
				}
				if(flipY) {
					targetStack.getProcessor(z + 1).flipVertical();
				}
			}
		}

		t.setStack(targetStack);
		
		return t;
	}

	/**
	 * Gets the roi.
	 *
	 * @param image the image
	 * @return the line roi, a line starting at the image center if there is no roi, or null if the roi is not a line
	 */
	private Line getROI(ImagePlus image) {

		// Determine origin and radius from the line or use image center
		Roi roi = image.getRoi();
		if (roi == null) {	
			int x = image.getWidth() / 2;
			int y = image.getHeight() / 2;
			// Half the diagonal, so the default line reaches the corners, e.g. 200 x 100 gives r =
			// ceil(111.8) = 112.
			int r = (int) Math.ceil(Math.sqrt(x * x + y * y));
			Line line = new Line(x, y, x+r, y);
			line.setImage(image);
			return line;
		} else if (!(roi.getType() == Roi.LINE)) {
			error("ROI must be a line");
			return null;
		} else {
			return (Line) roi;
		}
	}
	
	/**
	 * Gets the roi.
	 *
	 * @param image the image
	 * @param centerX the center X
	 * @param centerY the center Y
	 * @param radius the radius
	 * @param angle the angle, in degrees as {@link Line#getAngle()} gives it
	 * @return the roi
	 */
	private Line getROI(ImagePlus image, double centerX, double centerY, double radius, double angle) {
		
		int centroidX = image.getWidth() / 2;
		int centroidY = image.getHeight() / 2;
		
		int x = centerX < 0 ? centroidX : (int) Math.round(centerX);
		int y = centerY < 0 ? centroidY : (int) Math.round(centerY);
		int r = (int) Math.round(radius);
		// Grows the half-diagonal by the offset of the centre so the circle still reaches the far
		// corner. For example, 200 x 100 with centre (150, 50) gives round(sqrt(150^2 + 50^2)) =
		// 158.
		if(radius <= 0) {
			double xx = Math.abs(centroidX - x) + centroidX;
			double yy = Math.abs(centroidY - y) + centroidY;
			r = (int) Math.round(Math.sqrt(xx * xx + yy * yy));
		}
		Line line = new Line(x, y, x + r * Math.cos(Math.toRadians(-angle)), y + r * Math.sin(Math.toRadians(-angle)));
		line.setImage(image);
		return line;
	}
	
	/**
	 * Display the parameter required using a GUI dialog box.
	 * 
	 * @param image the input image
	 * @param roi the input roi if it exists
	 * 
	 * @return false if dialog was cancelled
	 */
	private boolean processParameterDialog(ImagePlus image, Line roi) {
		
		// Show dialog to get parameters
		GenericDialog dlg = new GenericDialog(PLUGIN_NAME + "...");
		dlg.addNumericField("Angles (auto: 0): ", DEFAULT_NUMANGLES);
		// Defaults come from the line start and length. Without an ROI these are the image centre
		// and the half-diagonal.
		dlg.addNumericField("Center_X (center: -1): ", roi.x1d);
		dlg.addNumericField("Center_Y (center: -1): ", roi.y1d);
		dlg.addNumericField("Radius (auto: 0): ", (int) Math.round(roi.getRawLength()));
		dlg.addCheckbox("Counter_Clockwise", DEFAULT_COUNTER_CLOCKWISE);
		dlg.addCheckbox("Flip_Y", DEFAULT_FLIP_Y);
		// Without this checkbox, sliceAll keeps its field value, which is false on a new instance.
		if (image.getStackSize() > 1) dlg.addCheckbox("Slice_all", DEFAULT_SLICEALL); // Option to process all slices of a stack
		dlg.showDialog();

		// Exit on cancel
		if (dlg.wasCanceled()) {
			return false;
		}

		// Get user parameters
		numAngles = (int) Math.round(dlg.getNextNumber());
		// Values are rounded, so a fractional centre from the ROI is lost.
		centerX = (int) Math.round(dlg.getNextNumber());
		centerY = (int) Math.round(dlg.getNextNumber());
		radius = (int) Math.round(dlg.getNextNumber());
		// The getNext calls must follow the order of the add calls: Counter_Clockwise, Flip_Y,
		// then Slice_all.
		flipX = dlg.getNextBoolean();
		flipY = dlg.getNextBoolean();
		if (image.getStackSize() > 1) sliceAll = dlg.getNextBoolean();
		
		return true;
	}
	
	/**
	 * Parse the parameters passed as string.
	 *
	 * @param parameters the parameters to parse
	 * @return true, if successful
	 */
	private boolean parseParameters(String parameters) {
		
		// Read parameters using regex and gather input
        String N = Macro.getValue(parameters, "angles", null);
        String X0 = Macro.getValue(parameters, "center_x", null);
        String Y0 = Macro.getValue(parameters, "center_y", null);
        String rString = Macro.getValue(parameters, "radius", null);

        // Parse parameters and assign default values
        try {
			// Parsed as an integer, so a macro value such as 360.0 is rejected, while the dialog
			// rounds it instead.
			numAngles = N == null ? DEFAULT_NUMANGLES : Integer.parseInt(N);
		} catch (NumberFormatException e1) {
			error("Unexpected angle value: " + N);
			return false;
		}
        try {
			centerX = X0 == null ? DEFAULT_CENTERX : Double.parseDouble(X0);
		} catch (NumberFormatException e1) {
			error("Unexpected X value: " + X0);
			return false;
		}
        try {
			centerY = Y0 == null ? DEFAULT_CENTERY : Double.parseDouble(Y0);
		} catch (NumberFormatException e1) {
			error("Unexpected Y value: " + Y0);
			return false;
		}
        try {
			radius = rString == null ? DEFAULT_RADIUS : Double.parseDouble(rString);
		} catch (NumberFormatException e1) {
			error("Unexpected radius value: " + rString);
			return false;
		}
        // Checked boxes appear in macro options as bare words. They are matched as whole,
        // case-insensitive words, and an absent word means false, so slice_all defaults to off
        // here.
        sliceAll = parameters.matches("(?i).*(^| )slice_all( |$).*");
        flipX = parameters.matches("(?i).*(^| )counter_clockwise( |$).*");
        flipY =  parameters.matches("(?i).*(^| )flip_y( |$).*");
        
        return true;
	}

	/**
	 * Display an error message on the screen
	 * 
	 * @param message the error message to be displayed
	 */
	private void error(String message) {
		// Suppressing the message does not change the result: callers still get null or false.
		if(showError) IJ.error(PLUGIN_NAME, message);
	}
	
	/**
	* Set whether errors should be displayed using error boxes (via {@link IJ#error(String, String)}).
	*
	* @param show Set true to show a IJ error box, false for no error box
	*/
	public void setErrorVisibility(final boolean show) {
		showError = show;
	}
}
