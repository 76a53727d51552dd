/*
 * Builds a composite, focus-stacked image by collapsing one stack axis of the active ImageJ image.
 * run reads the image and asks for a window and step size in calibrated units. It converts both to
 * pixels, picks the axis code and shows what project returns. project walks every channel and
 * every kept slice or frame, and feeds each plane along the collapsed axis to a fresh
 * SharpProjection. It then writes that projection's per-tile sharpest pixels into a new
 * hyperstack.
 */
package eu.lorrelia.fdaq.reduce;

import eu.lorrelia.fdaq.imagejext.FutureIJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

import java.awt.Rectangle;

public class Keep_Sharp_Slices implements PlugIn {
	private static final String TITLE = "Sharp Slice Projection";
	private static final String PREFIX = "SHARP_";
	
	/**
	 * Axis codes understood by project; any other value falls to the Z_AXIS_SINGLE_T branch.
	 */
	private static final int Z_AXIS_SINGLE_T = 0x1;
	private static final int T_AXIS_SINGLE_Z = 0x2;
	private static final int Z_AXIS_ALL_T = 0x3;
	private static final int T_AXIS_ALL_Z = 0x4;
	
	private ImagePlus image;
	
	private int[] window;
	private int[] step;
	private int axis;
	
	private boolean verbose = true;
	
	@Override
	public void run(String arg) {
		image = IJ.getImage();
		int nSlices = image.getNSlices();
		int nFrames = image.getNFrames();
		
		if ((nSlices == 1) && (nFrames == 1)) {
			IJ.error(TITLE, "This plugin requires a stack");
			return;
		}
		
		// If time and z-stack, operate in the z-direction.
		axis = Z_AXIS_SINGLE_T;
		// A hyperstack with both slices and frames stays on the z axis, so the checkbox below can
		// only widen it to Z_AXIS_ALL_T.
		if (nSlices == 1 && nFrames > 1) axis = T_AXIS_SINGLE_Z;
		
		// Determine default window size: about 1% of the width of the image, minimum 3 pixels.
		Calibration cal = image.getCalibration();
		// Example: a 1000-pixel-wide image gives 10 pixels and a 200-pixel one the minimum 3,
		// expressed in calibrated units for the dialog.
		double wX = cal.getX(Math.max(3, image.getWidth() / 100));
		double stepX = wX / 2.0;
		
		GenericDialog dlg = new GenericDialog(TITLE + "...");
		dlg.addNumericField("Window size:", wX, 3, 8, cal.getUnit());
		dlg.addNumericField("Step size:", stepX, 3, 8, cal.getUnit());
		
		// Determine properties for processing and check is not cancelled
		if ((nSlices > 1) && (nFrames > 1)) dlg.addCheckbox("Process all frames?", true);
		dlg.showDialog();
		if (dlg.wasCanceled()) return;

		// Get window size and check whether processing all frames
		double windowSize = dlg.getNextNumber();
		double stepSize = dlg.getNextNumber();
		// The same calibrated size is converted separately along x and y, so non-square pixels
		// give different pixel counts; the window is at least 3 pixels and the step at least 1.
		window = new int[] {(int) Math.round(Math.max(3, cal.getRawX(windowSize))), (int) Math.round(Math.max(3, cal.getRawY(windowSize)))};
		step = new int[] {(int) Math.round(Math.max(1, cal.getRawX(stepSize))), (int) Math.round(Math.max(1, cal.getRawY(stepSize)))};
		
		// The checkbox was added only under this same condition, so getNextBoolean is read only
		// when it exists.
		if ((nSlices > 1) && (nFrames > 1)) { 
			if (dlg.getNextBoolean()) {
				if (axis == Z_AXIS_SINGLE_T) axis = Z_AXIS_ALL_T;
				else if (axis == T_AXIS_SINGLE_Z) axis = T_AXIS_ALL_Z;
			}
		}
		
		// Create the result projection
		project(image, axis, window, step).show();
	}

	/**
	 * Returns a new, unshown hyperstack; window and step are pixel sizes as {x, y} handed to every
	 * SharpProjection.
	 */
	public static ImagePlus project(final ImagePlus imp, final int axis,
			final int[] window, final int[] step) {
		final int bitDepth = imp.getBitDepth();
		final int width = imp.getWidth();
		final int height = imp.getHeight();
		final int channels = imp.getNChannels();
		final int slices = imp.getNSlices();
		final int frames = imp.getNFrames();

		final int nSlices;
		final int nFrames;
		final int start;
		final int length;
		final int n;

		// Sets the result shape, the kept-axis range start..start+length and the n planes
		// collapsed each time; single modes keep only the current frame or slice. Example:
		// Z_AXIS_ALL_T on 5 slices by 4 frames yields 1 slice by 4 frames, each made from 5
		// planes.
		switch (axis) {
		case T_AXIS_SINGLE_Z:
			nSlices = 1;
			nFrames = 1;
			length = 1;
			n = frames;
			start = imp.getZ()-1;
			break;
		case Z_AXIS_ALL_T:
			nSlices = 1;
			nFrames = frames;
			length = frames;
			n = slices;
			start = 0;
			break;
		case T_AXIS_ALL_Z:
			nSlices = slices;
			nFrames = 1;
			length = slices;
			n = frames;
			start = 0;
			break;
		case Z_AXIS_SINGLE_T:
		default:
			nSlices = 1;
			nFrames = 1;
			length = 1;
			n = slices;
			start = imp.getT()-1;
			break;
		}
	
		ImagePlus result = IJ.createHyperStack(FutureIJ.getUniqueName(
				PREFIX + imp.getTitle(), false),
				width, height, channels,
				nSlices, nFrames, bitDepth);
		ImageStack imgStack = imp.getImageStack();
		ImageStack resStack = result.getImageStack();
		float[] vox = new float[width * height];

		// When true the outer loop variable walks slices and the inner one frames, so the slice
		// and frame arguments are exchanged below.
		boolean swapAxes = (axis == T_AXIS_ALL_Z || axis == T_AXIS_SINGLE_Z);
		Rectangle roi = (imp.getRoi() == null) ? null : imp.getRoi().getBounds();

		// Counts every input plane read, matching the increments in the inner loop.
		int nProj = length * channels * n;
		int progressCount = 0;
		showProgress(progressCount, nProj);
		
		for (int frame = start; frame < start + length; frame++) {
			for (int ch = 0; ch < channels; ch++) {
				// A fresh projection per channel and kept position so best scores from one do not
				// leak into the next.
				SharpProjection proj = new SharpProjection(width, height, window, step);
				proj.setROI(roi);

				for (int slice = 0; slice < n; slice++) {
					// getStackIndex is 1-based while getVoxels takes a 0-based plane index, hence
					// the -1.
					imgStack.getVoxels(0, 0, imp.getStackIndex(ch + 1, 1 + (swapAxes ? frame : slice), 1 + (swapAxes ? slice : frame)) - 1, width, height, 1, vox);
					proj.update(vox);
					showProgress(++progressCount, nProj);
				}
				
				// Written once, after all n planes have competed for every tile.
				resStack.setVoxels(0, 0, result.getStackIndex(ch + 1, (swapAxes ? frame+1 : 1), (swapAxes ? 1 : frame+1)) - 1, width, height, 1, proj.getProjection());
			}
		}

		result.setStack(resStack);
		FutureIJ.copyMetadata(imp, result);
		
		return result;
	}

	private static void showProgress(int progress, int total) {
		IJ.showStatus(TITLE + " " + progress + "/" + total);
		IJ.showProgress(progress, total);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isVerbose() {
		return verbose;
	}

}
