/*
 * Holds a mutable integer position with five coordinates x, y, c, z and t. distance2 measures only
 * the x, y and z parts, scaled by a Calibration's pixel sizes, and returns the squared value, so
 * no square root is taken. toString prints the coordinates in x, y, c, z, t order.
 */
package eu.lorrelia.fdaq.imagejext;

import ij.measure.Calibration;

public class Position5D {
	
	private int x;
	private int y;
	private int c;
	private int z;
	private int t;
	
	public Position5D(int x, int y, int c, int z, int t) {
		this.x = x;
		this.y = y;
		this.c = c;
		this.z = z;
		this.t = t;
	}
	
	public void setX(int x) {
		this.x = x;
	}
	
	public int getX() {
		return x;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int getY() {
		return y;
	}
	
	public void setC(int c) {
		this.c = c;
	}
	
	public int getC() {
		return c;
	}
	
	public void setZ(int z) {
		this.z = z;
	}
	
	public int getZ() {
		return z;
	}
	
	public void setT(int t) {
		this.t = t;
	}
	
	public int getT() {
		return t;
	}
	
	/** Squared spatial (X, Y, Z) distance to another position, in calibrated units. */
	public double distance2(Position5D other, Calibration calibration) {
		// Example: x values 5 and 2 with pixelWidth 2 give dx 6, which adds 36.
		double dx = (this.x - other.x) * calibration.pixelWidth;
		double dy = (this.y - other.y) * calibration.pixelHeight;
		double dz = (this.z - other.z) * calibration.pixelDepth;
		return dx * dx + dy * dy + dz * dz;
	}
	
	@Override
	public Position5D clone() {
		// Returns a new, separate object, so changing the copy leaves this position as it is.
		return new Position5D(this.x, this.y, this.c, this.z, this.t);
	}
	
	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.c + ", " + this.z + ", " + this.t + ")";
	}
}
