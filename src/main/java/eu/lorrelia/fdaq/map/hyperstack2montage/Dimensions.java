/*
 * Holds five image extents read from an int array in the order width, height, channels, slices,
 * frames, so the array needs at least five entries. getAxis looks up an extent by an Axis constant
 * and returns 1 for any other name. toStack folds channels and frames into slices.
 */
package eu.lorrelia.fdaq.map.hyperstack2montage;

public class Dimensions {
	protected int width = 0;
	protected int height = 0;
	protected int channels = 0;
	protected int slices = 0;
	protected int frames = 0;
	
	public Dimensions(int[] dimensions) {
		width = dimensions[0];
		height = dimensions[1];
		channels = dimensions[2];
		slices = dimensions[3];
		frames = dimensions[4];
	}
	
	public int getAxis(String axis) {
		return switch (axis) {
			case Axis.TIME 		-> frames;
			case Axis.CHANNELS 	-> channels;
			case Axis.DEPTH 	-> slices;
			case Axis.X 		-> width;
			case Axis.Y 		-> height;
			default -> 1;
		};
	}
	
	/**
	 * For 3 channels, 10 slices and 5 frames, this leaves 150 slices with 1 channel and 1 frame.
	 */
	public void toStack() {
		this.slices = slices * frames * channels;
		this.frames = 1;
		this.channels = 1;
	}
	
	@Override
	public String toString() {
		return String.format("%dx%dx%dx%dx%d", width, height, channels, slices, frames);
	}
}
