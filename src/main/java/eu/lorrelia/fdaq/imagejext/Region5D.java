/*
 * Describes a box in a five-axis image by a center position and the extents around it, plus an
 * enabled flag. BoundingBox5D turns the center and extents into inclusive index ranges per axis.
 * Its two-argument form uses them as given, while the three-argument form keeps the box inside
 * another region's box. A Region5D built from an ImagePlus spans that whole image, so
 * getBoundingBox(ImagePlus) clips against the full image.
 */
package eu.lorrelia.fdaq.imagejext;

import ij.ImagePlus;

public class Region5D {
	/**
	 * These are defaults only; every constructor overwrites both fields.
	 */
	private Dimensions5D dimensions = new Dimensions5D(0, 0, 0, 0, 0);
	private Position5D position = new Position5D(0, 0, 0, 0, 0);
	private boolean enabled = true;
	
	public Region5D(ImagePlus plus) {			
		int width = plus.getWidth();
		int height = plus.getHeight();
		int slices = plus.getNSlices();
		int frames = plus.getNFrames();
		int channels = plus.getNChannels();
		this.dimensions = new Dimensions5D(width, height, channels, slices, frames);
		// Centering at n / 2 makes the box start at index 0 on every axis, since n / 2 - n / 2 is
		// 0; width 512 gives x 256 and the range 0..511, and width 5 gives x 2 and the range 0..4.
		this.position = new Position5D(width / 2, height / 2, channels / 2, slices / 2, frames / 2);
	}
	
	public Region5D(Dimensions5D dimensions, Position5D position) {
		// The given objects are stored, not copied, so later setter calls on that Dimensions5D are
		// seen through this region too.
		this.dimensions = dimensions;
		this.position = position;
	}
	
	public Region5D(Dimensions5D dimensions, Position5D position, Region5D sourceImage) {
		this.dimensions = dimensions;
		this.position = position;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setPosition(Position5D position) {
		this.position = position;
	}
	
	public Position5D getPosition() {
		return this.position;
	}
	
	public void setDimensions(Dimensions5D dimensions) {
		this.dimensions = dimensions;
	}
	
	public Dimensions5D getDimensions() {
		return this.dimensions;
	}
	
	public BoundingBox5D getBoundingBox() {
		return new BoundingBox5D(this.position, this.dimensions);
	}
	
	public BoundingBox5D getBoundingBox(Region5D sourceImage) {
		return new BoundingBox5D(this.position, this.dimensions, sourceImage);
	}
	
	public BoundingBox5D getBoundingBox(ImagePlus image) {
		// A new full-image region is built from the ImagePlus on each call.
		return new BoundingBox5D(this.position, this.dimensions, new Region5D(image));
	}

	@Override
	public Region5D clone() {
		// The copy starts enabled whatever this region's flag is, because it goes through a
		// constructor that leaves the field at its default.
		return new Region5D(this.dimensions.clone(), this.position.clone());
	}
	
	@Override
	public String toString() {		
		return this.position.toString() + " " + this.dimensions.toString();
	}
	
	public class BoundingBox5D {
		public final int left;
		public final int right;
		public final int top;
		public final int bottom;
		public final int front;
		public final int back;
		public final int dark;
		public final int bright;
		public final int early;
		public final int late;
		public final int width;
		public final int height;
		public final int depth;
		public final int channels;
		public final int time;
		public final int area;
		public final int size;
		public final int stacksize;

		public BoundingBox5D(Position5D position, Dimensions5D dimensions) {			
			// The low edge is the center minus half the extent, rounded down; x 10 with width 5
			// gives 8..12, and width 4 gives 8..11, so an even extent puts one more cell below the
			// center than above it.
			this.left = position.getX() - dimensions.getWidth() / 2;
			this.right = this.left + dimensions.getWidth() - 1;
			this.width = this.right - this.left + 1;
			this.top = position.getY() - dimensions.getHeight() / 2;
			this.bottom = this.top + dimensions.getHeight() - 1;
			this.height = this.bottom - this.top + 1;
			this.front = position.getZ() - dimensions.getDepth() / 2;
			this.back = this.front + dimensions.getDepth() - 1;
			this.depth = this.back - this.front + 1;
			this.dark = position.getC() - dimensions.getChannels() / 2;
			this.bright = this.dark + dimensions.getChannels() - 1;
			this.channels = this.bright - this.dark + 1;
			this.early = position.getT() - dimensions.getTime() / 2;
			this.late = this.early + dimensions.getTime() - 1;
			this.time = this.late - this.early + 1;
			this.area = this.width * this.height;
			this.stacksize = this.depth * this.channels * this.time;
			this.size = this.area * this.stacksize;
		}
		
		public BoundingBox5D(Position5D position, Dimensions5D dimensions, Region5D sourceImage) {
			// Extents on every axis are read from the enclosing region's dimensions rather than
			// from the dimensions argument.
			BoundingBox5D box = sourceImage.getBoundingBox();	
			// Each axis first clamps the low edge to the source, then derives and clamps the high
			// edge, then derives the low edge again from the high one, so a window past an edge
			// slides back inside at full size. With a source of 0..99 and width 20, x 5 gives
			// 0..19, x 95 gives 80..99, and width 150 at x 50 gives 0..99.
			int positionX = Math.max(box.left, position.getX() - Region5D.this.dimensions.getWidth() / 2);
			int positionY = Math.max(box.top, position.getY() - Region5D.this.dimensions.getHeight() / 2);
			int positionZ = Math.max(box.front, position.getZ() - Region5D.this.dimensions.getDepth() / 2);
			int positionC = Math.max(box.dark, position.getC() - Region5D.this.dimensions.getChannels() / 2);
			int positionT = Math.max(box.early, position.getT() - Region5D.this.dimensions.getTime() / 2);	
			this.right = Math.min(box.right, positionX + Region5D.this.dimensions.getWidth() - 1);
			this.bottom = Math.min(box.bottom, positionY + Region5D.this.dimensions.getHeight() - 1);
			this.back = Math.min(box.back, positionZ + Region5D.this.dimensions.getDepth() - 1);
			this.bright = Math.min(box.bright, positionC + Region5D.this.dimensions.getChannels() - 1);
			this.late = Math.min(box.late, positionT + Region5D.this.dimensions.getTime() - 1);
			// Each high edge is assigned before its low edge because the low edge is derived from
			// it; the resulting box is never wider than the source box.
			this.left = Math.max(box.left, this.right - Region5D.this.dimensions.getWidth() + 1);
			this.top = Math.max(box.top, this.bottom - Region5D.this.dimensions.getHeight() + 1);
			this.front = Math.max(box.front, this.back - Region5D.this.dimensions.getDepth() + 1);
			this.dark = Math.max(box.dark, this.bright - Region5D.this.dimensions.getChannels() + 1);
			this.early = Math.max(box.early, this.late - Region5D.this.dimensions.getTime() + 1);
			this.width = this.right - this.left + 1;
			this.height = this.bottom - this.top + 1;
			this.depth = this.back - this.front + 1;
			this.channels = this.bright - this.dark + 1;
			this.time = this.late - this.early + 1;
			this.area = this.width * this.height;
			this.stacksize = this.depth * this.channels * this.time;
			this.size = this.area * this.stacksize;
		}
		
		public boolean contains(Position5D position) {
			// Bounds are inclusive on every axis, matching the right = left + extent - 1 rule of
			// the constructors.
			return position.getX() >= this.left && position.getX() <= this.right
					&& position.getY() >= this.top && position.getY() <= this.bottom
					&& position.getC() >= this.dark && position.getC() <= this.bright
					&& position.getZ() >= this.front && position.getZ() <= this.back
					&& position.getT() >= this.early && position.getT() <= this.late;
		}
		
		@Override
		public String toString() {
			return "[X:" + this.left + ":" + this.right + "/" + this.width + ", Y:" + this.top + ":" + this.bottom + "/" + this.height
					+ ", C:" + this.dark + ":" + this.bright + "/" + this.channels + ", Z:" + this.front + ":" + this.back + "/" + this.depth
					+ ", T:" + this.early + ":" + this.late + "/" + this.time + ", Area:" + this.area + ", Stacksize:" + this.stacksize + ", Size:" + this.size + "]"; 
		}
	}
}
