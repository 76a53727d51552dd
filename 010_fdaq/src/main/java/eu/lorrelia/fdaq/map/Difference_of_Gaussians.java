package eu.lorrelia.fdaq.map;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;
import ij.measure.Calibration;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;

/**
 * This plug-in filter applies a Difference of Gaussians filter to the current
 * image or stack. The two Gaussian filters use a sigma equal to the object
 * size divided by (1 + 2^0.5), and 2^0.5 times that value respectively. In 3D,
 * the same is done along Z after filtering each slice in XY.
 * 
 * Pixels with positive difference are kept, others are reset to 0
 */
public class Difference_of_Gaussians implements ExtendedPlugInFilter,
		DialogListener {

	private static final double DEFAULT_PARAM_OBJECT_SIZE = 1;

	private static final boolean DEFAULT_PARAM_DO_3D = true;

	private static final boolean DEFAULT_PARAM_PROCESS_SLICES = true;

	private static final boolean DEFAULT_PARAM_PROCESS_TIME = true;

	private static final int FLAGS = DOES_8G | DOES_8C | DOES_16 | DOES_32
			| FINAL_PROCESSING;

	/** Accuracy of the Gaussian blur kernels */
	private static final double ACCURACY = 0.0001;

	private double size = DEFAULT_PARAM_OBJECT_SIZE;
	private boolean do3d = DEFAULT_PARAM_DO_3D;
	private boolean doSlices = DEFAULT_PARAM_PROCESS_SLICES;
	private boolean doTime = DEFAULT_PARAM_PROCESS_TIME;
	private boolean hasSlices = false;
	private boolean hasTime = false;

	private boolean noProgress = false;
	private boolean previewing = true;
	private Calibration calibration = null;
	private double[] displayRange = new double[2];
	private ImagePlus reference = null;

	@Override
	public int setup(final String arg, final ImagePlus imp) {

		if ("final".equals(arg)) {
			run(imp);
			return DONE;
		}

		displayRange[0] = imp.getDisplayRangeMin();
		displayRange[1] = imp.getDisplayRangeMax();

		reference = imp;

		return FLAGS;
	}

	@Override
	public int showDialog(final ImagePlus imp, final String command,
			final PlugInFilterRunner pfr) {

		calibration = imp.getCalibration();

		final String title = command.endsWith("...") ? command : (command
				+ "...");
		final GenericDialog gd = new NonBlockingGenericDialog(title);

		gd.addNumericField("Object_size:", DEFAULT_PARAM_OBJECT_SIZE, 3, 6,
				imp.getCalibration().getUnit());

		hasSlices = imp.getNSlices() > 1;
		hasTime = imp.getNFrames() > 1;

		if (hasSlices) {
			gd.addCheckbox("Do_3D", DEFAULT_PARAM_DO_3D);
			gd.addCheckbox("Process_slices", DEFAULT_PARAM_PROCESS_SLICES);
		}

		if (hasTime) {
			gd.addCheckbox("Process_time", DEFAULT_PARAM_PROCESS_TIME);
		}

		gd.addPreviewCheckbox(pfr);
		gd.addMessage("Note: preview is done in 2D");
		gd.addDialogListener(this);

		gd.showDialog();

		if (gd.wasCanceled()) {
			return DONE;
		}

		previewing = false;

		return FLAGS;
	}

	@Override
	public boolean dialogItemChanged(final GenericDialog gd, final AWTEvent e) {

		size = gd.getNextNumber();

		do3d = hasSlices ? gd.getNextBoolean() : false;
		doSlices = hasSlices ? gd.getNextBoolean() : false;
		doTime = hasTime ? gd.getNextBoolean() : false;

		// Check parameters
		if (gd.invalidNumber() || (size <= 0)) {
			return false;
		}

		// Status has been modified
		if (reference != null) {
			reference.setDisplayRange(displayRange[0], displayRange[1]);
		}

		return true;
	}

	@Override
	public void run(final ImageProcessor ip) {

		if (!previewing) {
			return;
		}

		final double localSize;
		synchronized (this) {
			localSize = size;
		}

		// If another thread has modified the parameters, we skip our work.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		final FloatProcessor fp = dog(ip,
				calibration.getRawX(localSize),
				calibration.getRawY(localSize));

		ip.setFloatArray(fp.getFloatArray());
		ip.setMinAndMax(fp.getMin(), fp.getMax());
	}

	@Override
	public void run(final ImagePlus imp) {

		// Initialize output image
		final ImagePlus out = IJ.createHyperStack(WindowManager
				.getUniqueName("DoG_" + imp.getTitle()), imp.getWidth(),
				imp.getHeight(), imp.getNChannels(),
				doSlices ? imp.getNSlices() : 1, doTime ? imp.getNFrames()
						: 1, 32);
		copyMetadata(imp, out);

		// Initialize out image stack
		final ImageStack is = imp.getImageStack();
		final ImageStack os = out.getImageStack();

		final double mySigmaRawX = calibration.getRawX(size);
		final double mySigmaRawY = calibration.getRawY(size);
		final double mySigmaRawZ = calibration.getRawZ(size);

		final int startT = doTime ? 0 : imp.getT() - 1;
		final int endT = doTime ? imp.getNFrames() : imp.getT();
		final int startZ = doSlices ? 0 : imp.getZ() - 1;
		final int endZ = doSlices ? imp.getNSlices() : imp.getZ();
		final int numberZ = imp.getNSlices();
		final int numberC = imp.getNChannels();
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;

		// Loop through each channel and time frame
		for (int c = 0; c < numberC; c++) {
			for (int t = startT; t < endT; t++) {

				// Update progress bar
				final int current = (c * (endT - startT)) + (t - startT);
				final int total = numberC * (endT - startT);
				showProgress(current * 1.0 / total, "Difference of Gaussians: " + (current + 1) + "/" + total);

				// Loop through each slice
				if (do3d) {

					// Prepare list
					final ImageProcessor[] ips = new ImageProcessor[numberZ];
					for (int z = 0; z < numberZ; z++) {
						ips[z] = is.getProcessor(imp.getStackIndex(c + 1, z + 1,
								t + 1));
					}

					// Perform DoG
					final FloatProcessor[] fps = dog(ips, mySigmaRawX,
							mySigmaRawY,
							mySigmaRawZ, doSlices ? -1 : (imp.getZ() - 1));

					for (int z = startZ; z < endZ; z++) {

						final int index = out.getStackIndex(c + 1, z - startZ + 1,
								t - startT + 1);

						os.setProcessor(fps[z], index);

						min = Math.min(min, fps[z].getMin());
						max = Math.max(max, fps[z].getMax());
					}

				} else {

					for (int z = startZ; z < endZ; z++) {

						final int iindex = imp.getStackIndex(c + 1, z + 1, t + 1);
						final int oindex = out.getStackIndex(c + 1, z - startZ + 1,
								t - startT + 1);

						final ImageProcessor ip = is.getProcessor(iindex);

						final FloatProcessor fp = dog(ip, mySigmaRawX,
								mySigmaRawY);
						os.setProcessor(fp, oindex);

						min = Math.min(min, fp.getMin());
						max = Math.max(max, fp.getMax());
					}
				}
			}
		}

		// Update output image
		out.setStack(os);

		showProgress(1, null);

		out.setDisplayRange(min, max);
		out.show();
		out.waitTillActivated();
		out.updateAndDraw();
	}

	public FloatProcessor[] dog(final ImageProcessor[] ips, final double sigmaX,
			final double sigmaY, final double sigmaZRaw,
			final int fixedSlice) {

		// Determine sigma for two gaussian filters
		final double sig1X = sigmaX / (1 + Math.sqrt(2));
		final double sig1Y = sigmaY / (1 + Math.sqrt(2));
		final double sig1Z = sigmaZRaw / (1 + Math.sqrt(2));
		final double sig2X = Math.sqrt(2) * sig1X;
		final double sig2Y = Math.sqrt(2) * sig1Y;
		final double sig2Z = Math.sqrt(2) * sig1Z;

		// Filter each slice in XY with the two gaussian filters
		final int w = ips[0].getWidth();
		final int h = ips[0].getHeight();
		final int n = ips.length;
		new GaussianBlur().showProgress(false);

		final float[][][] fls1 = new float[n][w][h];
		final float[][][] fls2 = new float[n][w][h];

		for (int s = 0; s < n; s++) {
			final ImageProcessor ip = ips[s];
			FloatProcessor fp1 = null;
			FloatProcessor fp2 = null;

			fp1 = blur(ip, sig1X, sig1Y);
			fp2 = blur(ip, sig2X, sig2Y);

			// Store filtered images
			fls1[s] = fp1.getFloatArray();
			fls2[s] = fp2.getFloatArray();
		}

		// Filter each XZ line with the two gaussian filters
		final int s0 = fixedSlice < 0 ? 0 : fixedSlice;
		final int sm = fixedSlice < 0 ? n : fixedSlice + 1;

		ImageProcessor ip1 = new FloatProcessor(n, h);
		ImageProcessor ip2 = new FloatProcessor(n, h);
		float[][] line1 = new float[n][h];
		float[][] line2 = new float[n][h];

		for (int x = 0; x < w; x++) {
			for (int s = 0; s < n; s++) {
				line1[s] = fls1[s][x];
				line2[s] = fls2[s][x];
			}

			ip1.setFloatArray(line1);
			ip1 = blur(ip1, sig1Z, 0);
			line1 = ip1.getFloatArray();

			ip2.setFloatArray(line2);
			ip2 = blur(ip2, sig2Z, 0);
			line2 = ip2.getFloatArray();

			// Store filtered images
			for (int s = s0; s < sm; s++) {
				fls1[s][x] = line1[s];
				fls2[s][x] = line2[s];
			}
		}

		// Subtract filtered images, creating final DoG image
		final float[][] pixelData = new float[w][h];
		float max = 0;
		float min = Float.MAX_VALUE;
		final FloatProcessor[] fps = new FloatProcessor[n];

		for (int z = s0; z < sm; z++) {
			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					pixelData[i][j] = (fls1[z][i][j] < fls2[z][i][j]) ? 0
							: fls1[z][i][j] - fls2[z][i][j];
					max = Math.max(pixelData[i][j], max);
					min = Math.min(pixelData[i][j], min);
				}
			}

			final ImageProcessor ip = ips[z];
			final FloatProcessor fp;
			if (ip instanceof FloatProcessor) {
				fp = (FloatProcessor) ip.duplicate();
			}
			else {
				fp = ip.convertToFloatProcessor();
			}
			fp.setFloatArray(pixelData);
			fp.setMinAndMax(min, max);

			fps[z] = fp;
		}

		return fps;
	}

	// Difference of Gaussians of a single 2D image
	public FloatProcessor dog(final ImageProcessor ip,
			final double sigmaX, final double sigmaY) {

		// Determine sigma for two gaussian filters
		final double sig1X = sigmaX / (1 + Math.sqrt(2));
		final double sig1Y = sigmaY / (1 + Math.sqrt(2));
		final double sig2X = (sigmaX / (1 + Math.sqrt(2))) * Math.sqrt(2);
		final double sig2Y = (sigmaY / (1 + Math.sqrt(2))) * Math.sqrt(2);

		// Filter image with the two gaussian filters
		new GaussianBlur().showProgress(false);
		FloatProcessor fp1 = null;
		FloatProcessor fp2 = null;

		fp1 = blur(ip, sig1X, sig1Y);
		fp2 = blur(ip, sig2X, sig2Y);
		return dog(fp1, fp2);
	}

	// Subtracts the second blurred 2D image from the first one
	public FloatProcessor dog(final ImageProcessor ip, final ImageProcessor ip1) {

		// Subtract filtered images, creating final DoG image
		final float[] pixels = (float[]) ip.getPixelsCopy();
		final float[] pixels1 = (float[]) ip1.getPixels();
		float max = 0;
		float min = Float.MAX_VALUE;
		FloatProcessor fp;

		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (pixels1[i] > pixels[i]) ? 0 : pixels[i]
					- pixels1[i];
			min = Math.min(pixels[i], min);
			max = Math.max(pixels[i], max);
		}

		if (ip instanceof FloatProcessor) {
			fp = (FloatProcessor) ip.duplicate();
		}
		else {
			fp = ip.convertToFloatProcessor();
		}

		fp.setPixels(pixels);
		fp.setMinAndMax(min, max);

		return fp;
	}

	public FloatProcessor blur(final ImageProcessor ip, final double sigmaX,
			final double sigmaY) {

		final GaussianBlur gb = new GaussianBlur();
		gb.showProgress(false);

		final FloatProcessor fp = ip.convertToFloatProcessor();
		gb.blurFloat(fp, sigmaX, sigmaY, ACCURACY);
		return fp;
	}

	public void copyMetadata(final ImagePlus in, final ImagePlus out) {

		final String info = (String) in.getProperty("Info");
		if (info != null) {
			out.setProperty("Info", info);
		}

		out.setProperties(in.getPropertiesAsArray());
		out.setCalibration(in.getCalibration());
	}

	@Override
	public void setNPasses(final int nPasses) {
		// Nothing to do
	}

	public void showProgress(final boolean show) {
		this.noProgress = !show;
	}

	private void showProgress(final double progress, final String message) {

		if (noProgress) {
			return;
		}

		IJ.showProgress(progress);
		if (message == null) {
			return;
		}

		IJ.showStatus(message);
	}
}
