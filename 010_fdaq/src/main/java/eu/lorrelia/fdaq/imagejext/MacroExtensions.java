package eu.lorrelia.fdaq.imagejext;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class MacroExtensions {

	public static String help() {

		IJ.log("Available commands:");
		IJ.log(" - getMedian : ()");
		IJ.log(" - getPositiveMedian : ()");
		IJ.log(" - getPercentile : (percentile)");
		IJ.log(" - getPositivePercentile : (percentile)");
		IJ.log(" - getStackMedian : ()");
		IJ.log(" - getStackPositiveMedian : ()");
		IJ.log(" - getStackPercentile : (percentile)");
		IJ.log(" - getStackPositivePercentile : (percentile)");
		IJ.log(" - help : ()");
		IJ.log(" - help : (command)");

		return "";

	}

	public static String help(final String command) {

		if ("getMedian".equals(command)) {
			IJ.log("Command 'getMedian':");
			IJ.log("Get the median of pixel values of the current slice.");
		} else if ("getPositiveMedian".equals(command)) {
			IJ.log("Command 'getPositiveMedian':");
			IJ.log("Get the median of pixel values of the current slice, ignoring 0s.");
		} else if ("getPercentile".equals(command)) {
			IJ.log("Command 'getPercentile':");
			IJ.log("Get the percentile of pixel values of the current slice.");
			IJ.log("* percentile: a number between 0 and 1.");
		} else if ("getPositivePercentile".equals(command)) {
			IJ.log("Command 'getPositivePercentile':");
			IJ.log("Get the percentile of pixel values of the current slice, ignoring 0s.");
			IJ.log("* percentile: a number between 0 and 1.");
		} else if ("getStackMedian".equals(command)) {
			IJ.log("Command 'getStackMedian':");
			IJ.log("Get the median of pixel values of the stack.");
		} else if ("getStackPositiveMedian".equals(command)) {
			IJ.log("Command 'getStackPositiveMedian':");
			IJ.log("Get the median of pixel values of the stack, ignoring 0s.");
		} else if ("getStackPercentile".equals(command)) {
			IJ.log("Command 'getStackPercentile':");
			IJ.log("Get the percentile of pixel values of the stack.");
			IJ.log("* percentile: a number between 0 and 1.");
		} else if ("getStackPositivePercentile".equals(command)) {
			IJ.log("Command 'getStackPositivePercentile':");
			IJ.log("Get the percentile of pixel values of the stack, ignoring 0s.");
			IJ.log("* percentile: a number between 0 and 1.");
		} else {
			IJ.log("** command '" + command + "' not found **");
		}

		return "";

	}

	public static String getMedian() {

		return getPercentile(0.5f, false, false);

	}

	public static String getPositiveMedian() {

		return getPercentile(0.5f, true, false);

	}

	public static String getPercentile(final String percentile) {

		try {
			return getPercentile(Float.parseFloat(percentile), false, false);
		} catch (final NumberFormatException ex) {
			return "NaN";
		}

	}

	public static String getPositivePercentile(final String percentile) {

		try {
			return getPercentile(Float.parseFloat(percentile), true, false);
		} catch (final NumberFormatException ex) {
			return "NaN";
		}

	}

	public static String getStackMedian() {

		return getPercentile(0.5f, false, true);

	}

	public static String getStackPositiveMedian() {

		return getPercentile(0.5f, true, true);

	}

	public static String getStackPercentile(final String percentile) {

		try {
			return getPercentile(Float.parseFloat(percentile), false, true);
		} catch (final NumberFormatException ex) {
			return "NaN";
		}

	}

	public static String getStackPositivePercentile(final String percentile) {

		try {
			return getPercentile(Float.parseFloat(percentile), true, true);
		} catch (final NumberFormatException ex) {
			return "NaN";
		}

	}

	private static String getPercentile(final float percentile, final boolean positive, final boolean stack) {

		final ImagePlus imp = IJ.getImage();
		float[] list;

		if (stack) {

			final ImageStack is = imp.getImageStack();
			list = is.getVoxels(0, 0, 0, is.getWidth(), is.getHeight(), is.getSize(), null);

		} else {

			final ImageProcessor ip = imp.getChannelProcessor();

			if (imp.getBitDepth() == 8) {

				final byte[] arr = (byte[]) ip.getPixels();
				list = new float[arr.length];
				for (int i = 0; i < arr.length; i++) {
					list[i] = arr[i] & 0xff;
				}

			} else if (imp.getBitDepth() == 16) {

				final short[] arr = (short[]) ip.getPixels();
				list = new float[arr.length];
				for (int i = 0; i < arr.length; i++) {
					list[i] = arr[i] & 0xffff;
				}

			} else if (imp.getBitDepth() == 24) {

				final int[] arr = (int[]) ip.getPixels();
				list = new float[arr.length];
				for (int i = 0; i < arr.length; i++) {
					list[i] = arr[i];
				}

			} else {

				list = (float[]) ip.getPixels();

			}

		}

		Arrays.sort(list);

		int offset = 0;
		if (positive) {
			while ((offset < list.length) && (list[offset] == 0)) {
				offset++;
			}

			if (offset == list.length) {
				return "0";
			}
		}

		final int smallerValueIndex = Math.min(offset + (int) Math.floor((list.length - offset) * percentile), list.length - 1);
		final int higherValueIndex = Math.min(offset + (int) Math.ceil((list.length - offset) * percentile), list.length - 1);

		return Float.toString((list[smallerValueIndex] + list[higherValueIndex]) / 2);

	}

}
