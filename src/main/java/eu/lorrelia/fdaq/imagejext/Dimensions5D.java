/*
 * Holds the five extents of an image (width, height, channels, depth and time) as a mutable value
 * that compares and hashes by all five fields. The derive methods copy the instance through clone
 * and then change one extent, so a caller gets a variant while any holder of the original keeps
 * its values. The inner Box5D takes a snapshot of the extents and precomputes the area, the stack
 * size and the total element count.
 */
package eu.lorrelia.fdaq.imagejext;

import java.util.Objects;

public class Dimensions5D {
	
	private int width;
	private int height;
	private int channels;
	private int depth;
	private int time;
	
	public Dimensions5D(int width, int height, int channels, int depth, int time) {
		this.width = width;
		this.height = height;
		this.channels = channels;
		this.depth = depth;
		this.time = time;
	}
		
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	public int getChannels() {
		return channels;
	}
	
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDepth() {
		return depth;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public int getTime() {
		return time;
	}

	/**
	 * Copying before setting leaves this instance unchanged; for example, deriveDepth(1) on 512 x
	 * 512 x 3 x 10 x 5 returns 512 x 512 x 3 x 1 x 5.
	 */
	public Dimensions5D deriveWidth(int width) {
		Dimensions5D d = this.clone();
		d.setWidth(width);
		return d;
	}
	
	public Dimensions5D deriveHeight(int height) {
		Dimensions5D d = this.clone();
		d.setHeight(height);
		return d;
	}
	
	public Dimensions5D deriveChannels(int channels) {
		Dimensions5D d = this.clone();
		d.setChannels(channels);
		return d;
	}
	
	public Dimensions5D deriveDepth(int depth) {
		Dimensions5D d = this.clone();
		d.setDepth(depth);
		return d;
	}
	
	public Dimensions5D deriveTime(int time) {
		Dimensions5D d = this.clone();
		d.setTime(time);
		return d;
	}
	
	/**
	 * The box copies the current values, so later setter calls on this instance do not change a
	 * box already returned.
	 */
	public Box5D getBox() {
		return new Box5D(this);
	}

	@Override
	public Dimensions5D clone() {
		return new Dimensions5D(this.width, this.height, this.channels, this.depth, this.time);
	}
	
	@Override
	public String toString() {
		return "«" + this.width + " x " + this.height + " x " + this.channels + " x " + this.depth + " x " + this.time + "»";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		
		if (!(o instanceof Dimensions5D)) return false;
		
		Dimensions5D d = (Dimensions5D) o;
		
		// This matches hashCode, which hashes the same five fields, so equal instances behave as
		// one key in hash-based collections.
		return this.width == d.width && this.height == d.height && this.channels == d.channels && this.depth == d.depth && this.time == d.time;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(width, height, channels, depth, time);
	}
	
	public class Box5D {
		public final int width;
		public final int height;
		public final int depth;
		public final int channels;
		public final int time;
		public final int area;
		public final int stacksize;
		public final int size;

		public Box5D(Dimensions5D dimensions) {			
			this.width = dimensions.width;
			this.height = dimensions.height;
			this.depth = dimensions.depth;
			this.channels = dimensions.channels;
			this.time = dimensions.time;
			// These products use int arithmetic and wrap past Integer.MAX_VALUE; for 512 x 512
			// with 3 channels, 10 slices and 5 frames, area is 262144, stacksize is 150 and size
			// is 39321600, and any zero extent makes size zero.
			this.area = this.width * this.height;
			this.stacksize = this.depth * this.channels * this.time;
			this.size = this.area * this.stacksize;
		}
		
		@Override
		public String toString() {
			return "[Width:" + this.width + ", Height:" + this.height + ", Channels:" + this.channels + ", Depth:" + this.depth + ", Time:" + this.time
				+ ", Area:" + this.area + ", Stacksize:" + this.stacksize + ", Size:" + this.size + "]"; 
		}
	}
}
