package eu.lorrelia.fdaq.reduce;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

public class Keep_Sharp_Slices implements PlugIn {

    private int[] dimensions = new int[3];	// Width, Height, NSlices

	@Override
	public void run(String arg) {
		int windowSize = 20, windowStep = 5;	// Half size of each window and step between windows, in px
		
		ImagePlus imp = IJ.getImage();		// Original image
		if(imp.hasImageStack() == false) {	// Only work on stacks for now!
			IJ.error("Keep Sharp Slices", "This plugin requires a stack");
			return;
		}

		if(arg.isEmpty()) {
			GenericDialog dialog = new GenericDialog("Settings");
			dialog.addSlider("Window_size (px): ", 2, 100, windowSize);
			dialog.addSlider("Window_step (px): ", 1, 100, windowStep);
			dialog.showDialog();
			if(dialog.wasCanceled())
				return;
			windowSize = (int) Math.round(dialog.getNextNumber());
			windowStep = (int) Math.round(dialog.getNextNumber());
		}
        
		// Arrays to hold the images
        dimensions[0] = imp.getWidth();		// M
        dimensions[1] = imp.getHeight();	// N
        dimensions[2] = imp.getImageStackSize(); // Z
        BufferedImage bimp = null;			// Resulting Sharp Plane image (grayscale)
        byte data_b[] = null;
        short data_s[] = null;
        int depth = imp.getBitDepth();
        
        if(depth == 8) {	// 8-bit data: 0-255
            bimp = new BufferedImage(dimensions[0], dimensions[1], BufferedImage.TYPE_BYTE_GRAY);
            data_b = ((DataBufferByte)(bimp.getRaster().getDataBuffer())).getData();
        } else if(depth == 16) {	// 16-bit data: 0-65535
            bimp = new BufferedImage(dimensions[0], dimensions[1], BufferedImage.TYPE_USHORT_GRAY);
            data_s = ((DataBufferUShort)(bimp.getRaster().getDataBuffer())).getData();
        } else {
        	IJ.error("Keep Sharp Slices",
    			String.format("This plugin requires 8-bit or 16-bit images, got %d-bit", depth)
			);
        	return;
        }
            
        int[][] stack = rawToInt(imp.getImageStack().getImageArray());	// Convert bytes/shorts to unsigned int...
        ImagePlus impSharp = new ImagePlus("SHARP_" + imp.getTitle(), bimp);
        impSharp.show();
        
        int cursor_b = 0;
        for(int xc = windowStep/2; xc < dimensions[0]; xc += windowStep) {
        	IJ.showProgress(xc * 1.0 / (dimensions[0] - 1));
        	int xstart = Math.max(0, xc - windowSize);
        	int xstop = Math.min(dimensions[0] - 1, xc + windowSize);
        	int cursor = 0;
        	for(int yc = windowStep/2; yc < dimensions[1]; yc += windowStep) {
        		int ystart = Math.max(0, yc - windowSize);
        		int ystop = Math.min(dimensions[1] - 1, yc + windowSize);
            	int sliceToKeep = findSharpestSlice(stack, xstart, xstop, ystart, ystop);
            	if(data_b != null) {
            		data_b[coordToIndex(xc, yc)] = (byte) stack[sliceToKeep][coordToIndex(xc, yc)];
            		populate(data_b, cursor_b, cursor, windowStep, stack[sliceToKeep]);
            	} else if(data_s != null) {
            		populate(data_s, cursor_b, cursor, windowStep, stack[sliceToKeep]);
            	}
            	cursor += windowStep;
        	}
        	cursor_b += windowStep;
        	impSharp.resetDisplayRange();
            impSharp.setDisplayRange(impSharp.getDisplayRangeMin(), impSharp.getDisplayRangeMax());
        	impSharp.updateChannelAndDraw();
        }
        
        IJ.showProgress(1.1);
    }
    
	private int findSharpestSlice(int stack[][], int xstart, int xstop, int ystart, int ystop) {
		/**
		 * Find the sharpest slice within a stack in the defined range
		 */
		double max_var = 0;
		int max_slice = 0;
		
		int[][] kernels = {
			new int[] { 0, -1,  1},
			new int[] {-1,  0,  1},
			new int[] { 0,  0, -4},
			new int[] { 1,  0,  1},
			new int[] { 0,  1,  1}
		};
		
		int range_size = (xstop - xstart - 1) * (ystop - ystart - 1);
		for(int s = 0; s < dimensions[2]; s++) {	// Slices
			int[] srange = new int[range_size];
			int cursor = 0;
			for(int x = xstart + 1; x < xstop; x++) {	// Width
				for(int y = ystart + 1; y < ystop; y++) {	// Height
					for(int kid = 0; kid < kernels.length; kid++) {	// Convolve (3x3 kernel);
						int coord = coordToIndex(x + kernels[kid][0], y + kernels[kid][1]);
						int vs = stack[s][coord];
						srange[cursor] += kernels[kid][2] * vs;
					}
					cursor++;
				}
			}
			double rvar = variance(srange);
			if(max_var < rvar) {
				max_var = rvar;
				max_slice = s;
			}
		}
		return max_slice;
	}
    
    private void populate(byte[] data, int xstart, int ystart, int window_size, int[] source) {
    	/**
    	 * Copy the values of a square window from source (a single slice) into the output image
    	 */
    	for(int x = xstart; x < xstart + window_size; x++) {	// Width
    		if(x < dimensions[0]) {
    			for(int y = ystart; y < ystart + window_size; y++) {	// Height
    				if(y < dimensions[1]) {
        		    	int idx = coordToIndex(x, y);
        		    	data[idx] = (byte) source[idx];
    				}
    			}
    		}
    	}
    }
    
    private void populate(short[] data, int xstart, int ystart, int window_size, int[] source) {
    	/**
    	 * Copy the values of a square window from source (a single slice) into the output image
    	 */
    	for(int x = xstart; x < xstart + window_size; x++) {	// Width
    		if(x < dimensions[0]) {
    			for(int y = ystart; y < ystart + window_size; y++) {	// Height
    				if(y < dimensions[1]) {
        				int sd = coordToIndex(x, y);
                		data[sd] = (short) source[sd];
    				}
    			}
    		}
    	}
    }
    
	private int coordToIndex(int x, int y) {
		/**
		 * Convert x, y into flat coordinates
		 */
		return (y * dimensions[0] + x);
	}
	
	private double variance(int[] values) {
		/**
		 * Compute the variance of an array of values
		 */
	    double mean = 0;
	    for(int i = 0; i < values.length; i++)
	        mean += values[i];
	    mean = mean * 1.0 / values.length;
	    
	    double variance = 0;
	    for(int i = 0; i < values.length; i++)
	        variance += (values[i] - mean) * (values[i] - mean);
	    return variance / values.length;
	}
	
	private int[][] rawToInt(Object[] rawStack) {
        int imageWidth = dimensions[0], imageHeight = dimensions[1], nSlices = dimensions[2];
        int[][] out = new int[nSlices][imageWidth * imageHeight];
        for(int s = 0; s < nSlices; s++) {
            if (rawStack[s] instanceof byte[]) {
                byte[] slice = (byte[]) rawStack[s];
                for (int i = 0; i < slice.length; i++)
                    out[s][i] = (int) slice[i] & 0xFF;
            } else if (rawStack[s] instanceof short[]) {
                short[] slice = (short[]) rawStack[s];
                for (int i = 0; i < slice.length; i++)
                    out[s][i] = (int) slice[i] & 0xFFFF;
            }
        }   
        return out;
    }
}
