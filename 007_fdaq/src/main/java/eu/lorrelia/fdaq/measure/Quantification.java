package eu.lorrelia.fdaq.measure;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quickhull3d.Point3d;
import quickhull3d.QuickHull3D;

class Quantification {
	
	private List<QuantificationListener> listeners;
	
	private ImagePlus source;
	private ImagePlus mask;
	private long[][] intensities;
	private double[] volumes;
	private int[] channelsNo;
	
	public Quantification(ImagePlus source) {
		this.listeners = new ArrayList<QuantificationListener>();
		this.volumes = new double[2];
		this.source = source;
		this.mask = IJ.createImage(
				"Mask_" + source.getTitle(),
				source.getWidth(),
				source.getHeight(),
				source.getNSlices(),
				8);
		this.mask.setCalibration(source.getCalibration());
	}
	
	public void addQuantificationListener(QuantificationListener listener) {
		if(!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	public void removeQuantificationListener(QuantificationListener listener) {
		this.listeners.remove(listener);
	}
	
	public void quantify(int[] channelsNo, QuickHull3D hull) {
		
		Calibration calibration = this.source.getCalibration();
		boolean is8bit = this.source.getBitDepth() == 8;
		
		Point3d[] vertices = hull.getVertices();
		int[][] faces = hull.getFaces();
		
		double dx = calibration.getX(1.0d);
		double dy = calibration.getY(1.0d);
		double dz = calibration.getZ(1.0d);
		
		double minx = vertices[0].x, maxx = minx;
		double miny = vertices[0].y, maxy = miny;
		double minz = vertices[0].z, maxz = minz;
		for(int i = 1; i < vertices.length; i++) {
			minx = Math.min(minx, vertices[i].x);
			miny = Math.min(miny, vertices[i].y);
			minz = Math.min(minz, vertices[i].z);
			maxx = Math.max(maxx, vertices[i].x);
			maxy = Math.max(maxy, vertices[i].y);
			maxz = Math.max(maxz, vertices[i].z);
		}
		
		BasicMath.Triangle[] triangles;
		triangles = Arrays.stream(faces).parallel().map((int[] face) -> new BasicMath.Triangle(
				new double[] {vertices[face[0]].x, vertices[face[0]].y, vertices[face[0]].z},
				new double[] {vertices[face[1]].x, vertices[face[1]].y, vertices[face[1]].z},
				new double[] {vertices[face[2]].x, vertices[face[2]].y, vertices[face[2]].z}))
		.toArray((int i) -> new BasicMath.Triangle[i]);
		
		Object[] pixels;
		byte[] propixels;
		int nx = this.source.getWidth();
		int ny = this.source.getHeight();
		int nz = this.source.getNSlices();
		ImageStack source = this.source.getImageStack();
		ImageStack target = this.mask.getImageStack();
		
		this.intensities = new long[channelsNo.length][2];
		this.channelsNo = channelsNo; // must keep this order for future getIntensities
		
		
		boolean isInside;
		int ch, z, y, x, j;
		double[] coord;
		int value;
		BasicMath.Triangle triangle;
		for(z = 1; z <= nz; z++) {
			
			coord = new double[3];
			coord[2] = z * dz;
			pixels = new Object[channelsNo.length];
			for(ch = 0; ch < channelsNo.length; ch++) {
				pixels[ch] = source.getProcessor(this.source.getStackIndex(channelsNo[ch], z, 1)).getPixels();
			}
			
			// the mask is an 8-bit image, so its slice pixels are bytes
			propixels = (byte[]) target.getProcessor(z).getPixels();
			
			for(j = 0; j < nx * ny; j++) {
				y = (j % nx);
				x = (j - y) / nx;
				
				coord[0] = y * dx;
				coord[1] = x * dy;
				
				isInside = true;
				
				if(coord[2] < minz || coord[2] > maxz) {
					isInside = false;
					
				} else if(coord[0] < minx || coord[0] > maxx) {
					isInside = false;
					
				} else if(coord[1] < miny || coord[1] > maxy) {
					isInside = false;
					
				} else {
					for(int f = 0; f < triangles.length; f++) {
						triangle = triangles[f];
						if(triangle.isOutward(coord)) {
							isInside = false;
							break;
						}
					}
				}
				
				for(ch = 0; ch < channelsNo.length; ch++) {
					if(is8bit) {
						value = ((byte[]) pixels[ch])[j] & 0xFF;
					} else {
						value = ((short[]) pixels[ch])[j] & 0xFFFF;
					}
					
					// 0 = signal inside the selection
					// 1 = signal outside the selection
					if(isInside) {
						this.intensities[ch][0] += value;
						this.volumes[0] += dx * dy * dz;
					} else {
						this.intensities[ch][1] += value;
						this.volumes[1] += dx * dy * dz;
					}
				}
				
				if(isInside) {
					propixels[j] = (byte) 255;
				}
			}
			
			for(QuantificationListener listener : this.listeners) {
				listener.quantificationInProgress(z, nz);
			}
		}
		
	}
	
	/**
	 * 
	 * @param c the channel number as provided to quantify
	 * @return an array of 2 longs:<br>
	 * 		<b>0</b>, sum of pixel intensities inside the shape<br>
	 * 		<b>1</b>, sum of pixel intensities outside of the shape<br>
	 */
	public long[] getIntensities(int c) {
		for(int i = 0; i < this.channelsNo.length; i++) {
			if(this.channelsNo[i] == c) return this.intensities[i];
		}
		return null;
	}
	
	/**
	 * 
	 * @return an array of 2 doubles:<br>
	 * 		<b>0</b>, accumulated volume inside the shape<br>
	 * 		<b>1</b>, accumulated volume outside of the shape<br>
	 */
	public double[] getVolumes() {
		return this.volumes;
	}
	
	public ImagePlus getMask() {
		return this.mask;
	}
	
}
