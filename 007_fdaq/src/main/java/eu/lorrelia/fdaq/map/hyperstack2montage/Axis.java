package eu.lorrelia.fdaq.map.hyperstack2montage;

public class Axis {
	public static final String TIME = "time";
	public static final String CHANNELS = "channels";
	public static final String DEPTH = "depth";
	public static final String X = "x";
	public static final String Y = "y";
	
	public static String[] values(boolean includeXY) {
		if (includeXY) {
			return new String[] { X, Y, CHANNELS, DEPTH, TIME };
		} else {
			return new String[] { CHANNELS, DEPTH, TIME };
		}
	}
}
