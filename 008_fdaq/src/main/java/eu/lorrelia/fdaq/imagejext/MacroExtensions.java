package eu.lorrelia.fdaq.imagejext;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.prefs.Preferences;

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
		IJ.log(" - getSouvenirs : (key, fallback)");
		IJ.log(" - setSouvenirs : (key, value)");
		IJ.log(" - help : ()");
		IJ.log(" - help : (command)");
		return "";
	}
	
	public static String help(String command) {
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
		} else if ("getSouvenirs".equals(command)) {
			IJ.log("Command 'getSouvenirs':");
			IJ.log("Get a value persistently saved on that computer.");
			IJ.log("* key: The key to retrieve.");
			IJ.log("* fallback: The value to return if key not found.");
		} else if ("setSouvenirs".equals(command)) {
			IJ.log("Command 'setSouvenirs':");
			IJ.log("Set a value persistently saved on that computer.");
			IJ.log("* key: The key to set.");
			IJ.log("* value: The value to store.");
		} else {
			IJ.log("** command '" + command + "' not found **");
		}
		return "";
	}
	
	public static String getMedian() {
		return getPercentile(.5f, false, false);
	}
	
	public static String getPositiveMedian() {
		return getPercentile(.5f, true, false);
	}
	
	public static String getPercentile(final String percentile) {
		try {
			return getPercentile(Float.parseFloat(percentile), false, false);
		} catch (NumberFormatException e) { return "NaN"; }
	}
	
	public static String getPositivePercentile(final String percentile) {
		try {
			return getPercentile(Float.parseFloat(percentile), true, false);
		} catch (NumberFormatException e) { return "NaN"; }
	}
	
	public static String getStackMedian() {
		return getPercentile(.5f, false, true);
	}
	
	public static String getStackPositiveMedian() {
		return getPercentile(.5f, true, true);
	}
	
	public static String getStackPercentile(final String percentile) {
		try {
			return getPercentile(Float.parseFloat(percentile), false, true);
		} catch (NumberFormatException e) { return "NaN"; }
	}
	
	public static String getStackPositivePercentile(final String percentile) {
		try {
			return getPercentile(Float.parseFloat(percentile), true, true);
		} catch (NumberFormatException e) { return "NaN"; }
	}
	
	private static String getPercentile(final float percentile,
			final boolean positiveOnly, final boolean stack)
	{
		final ImagePlus active = IJ.getImage();
		float[] values;
		if (stack) {
			final ImageStack stackInput = active.getImageStack();
			values = stackInput.getVoxels(0, 0, 0, stackInput.getWidth(),
					stackInput.getHeight(), stackInput.getSize(), null);
		}
		else {
			final ImageProcessor channelSlice = active.getChannelProcessor();
			if (active.getBitDepth() == 8) {
				final byte[] bp = (byte[]) channelSlice.getPixelsCopy();
				values = new float[bp.length];
				for (int i = 0; i < bp.length; i++)
					values[i] = bp[i] & 0xff;
			}
			else if (active.getBitDepth() == 16) {
				final short[] bp = (short[]) channelSlice.getPixelsCopy();
				values = new float[bp.length];
				for (int i = 0; i < bp.length; i++)
					values[i] = bp[i] & 0xffff;
			}
			else if (active.getBitDepth() == 24) {
				final int[] bp = (int[]) channelSlice.getPixelsCopy();
				values = new float[bp.length];
				for (int i = 0; i < bp.length; i++)
					values[i] = bp[i];
			}
			else {
				values = (float[]) channelSlice.getPixelsCopy();
			}
		}
		
		Arrays.sort(values);
		int x = 0;
		if (positiveOnly) {
			// skip the leading zeros of the sorted values
			while (x < values.length && values[x] == 0) {
				x++;
			}
			if (x == values.length) return "0";
		}
		final int length = values.length - x;
		final int lowIdx = Math.min(x+(int) Math.floor(length * percentile), values.length - 1);
		final int highIdx = Math.min(x+(int) Math.ceil(length * percentile), values.length - 1);
		return Float.toString((values[lowIdx] + values[highIdx]) / 2f);
	}

	public static String getSouvenirs(final String name, final String defaultValue) {
		final Preferences firstNodeForClass = Preferences.userNodeForPackage(MacroExtensions.class);
		return firstNodeForClass.get(name, defaultValue);
	}
	
	public static void setSouvenirs(final String name, final double defaultValue) {
		setSouvenirs(name, Double.toString(defaultValue));
	}
	
	public static void setSouvenirs(final String name, final String defaultValue) {
		final Preferences firstNodeForClass = Preferences.userNodeForPackage(MacroExtensions.class);
		firstNodeForClass.put(name, defaultValue);
	}
}
