package eu.lorrelia.fdaq.map.hyperstack2montage;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.MultiLineLabel;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;

public class Hyperstack_To_Montage 
	implements PlugIn, DialogListener {
		
	/** Default title template for montage. */
	private String DEFAULT_TITLE = "Hyperstack Montage of %s";	
	/** Default aspect ratio for montage. */
	private double DEFAULT_RATIO = 1.0;	
	/** Size units used for montage size label. */
	String[] SIZE_UNITS = { "bytes", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
	
	private MultiLineLabel infoLabel;	
	private ImagePlus srcImage;
	
	/**
	 * Run method of the plugin.
	 * 
	 * @param arg plugin argument
	 */
	public void run(String arg) {
		this.srcImage = IJ.getImage();
		Dimensions dimensions = new Dimensions(this.srcImage.getDimensions());
		
		// Find the longest dimension to use as default
		int montageDimension = dimensions.slices;
		String montageAxis = Axis.DEPTH;
		if (dimensions.frames > dimensions.channels && dimensions.frames > dimensions.slices) {
			montageDimension = dimensions.frames;
			montageAxis = Axis.TIME;
		} else if (dimensions.channels > dimensions.frames) {
			montageDimension = dimensions.channels;
			montageAxis = Axis.CHANNELS;
		}
		
		int border = Math.round((float)Math.ceil(0.01f * (dimensions.width + dimensions.height) / 2));		
		String montageTitle = this.DEFAULT_TITLE.formatted(this.srcImage.getTitle());		
		int[] rowCol = getRowCol(DEFAULT_RATIO, montageDimension);
		
		GenericDialogPlus dialog = new GenericDialogPlus("Hyperstack to montage");
		
		dialog.addStringField("Title:", montageTitle);
		dialog.addChoice("Montage axis:", Axis.values(false), montageAxis);
		dialog.addNumericField("Ratio (width:height)", DEFAULT_RATIO * 100, 2, 8, ":100");
		dialog.addNumericField("Border size: ", border, 0, 3, " px");
		dialog.addMessage("Montage dimensions:");
		dialog.addMessage(getInfoMessage(rowCol, border, montageAxis));
		
		this.infoLabel = (MultiLineLabel) dialog.getMessage();
		dialog.addDialogListener(this);
		dialog.showDialog();
		
		// Required parameters from GUI
		String title = dialog.getNextString();
		String axis = dialog.getNextChoice();
		double aspectRatio = dialog.getNextNumber() / 100.0;
		int borderSize = (int) Math.round(Math.ceil(dialog.getNextNumber()));
		
		ImagePlus montage = makeMontage(this.srcImage, title, axis, aspectRatio, borderSize);
		montage.show();
	}
	
	/**
	 * Method to create a 2-dimensional montage from a hyperstack.
	 * 
	 * @param source Five-dimensional hyperstack
	 * @param montageTitle Title for the new montage
	 * @param montageAxis Three-dimensional axis to display in the montage (time, channels or depth)
	 * @param aspectRatio Desired aspect ratio (width / height)
	 * @param borderSize Size of the border between the image tiles in pixels
	 * @return ImagePlus object of the montage
	 */
	public ImagePlus makeMontage(ImagePlus source, String montageTitle, String montageAxis, double aspectRatio, int borderSize) {
		// Determine which axis stays the same
		boolean isChannel = montageAxis.equals(Axis.CHANNELS);
		boolean isDepth = montageAxis.equals(Axis.DEPTH);
		boolean isTime = montageAxis.equals(Axis.TIME);
		
		if (montageTitle.isEmpty()) {
			montageTitle = DEFAULT_TITLE.formatted(source.getTitle());
		}
		Dimensions dimensions = new Dimensions(source.getDimensions());		
		int[] rowCol = getRowCol(aspectRatio, dimensions.getAxis(montageAxis));
		Dimensions montageDimensions = getMontageDimensions(rowCol, borderSize, montageAxis);
		
		// Create montage
		ImagePlus montage = IJ.createHyperStack(montageTitle, 
				montageDimensions.width, montageDimensions.height, 
				montageDimensions.channels, montageDimensions.slices, montageDimensions.frames, 
				source.getBitDepth());		
		ImageStack srcStack = source.getImageStack();
		ImageStack montageStack = montage.getImageStack();
		
		// Loop over all tiles and pixels and fill the montage
		int tileIndex = 0;
		for (int c = 0; c < dimensions.channels; c++) {
			tileIndex = isChannel ? c : tileIndex;
			
			for (int z = 0; z < dimensions.slices; z++) {
				tileIndex = isDepth ? z : tileIndex;
				
				for (int t = 0; t < dimensions.frames; t++) {
					tileIndex = isTime ? t : tileIndex;
					int srcStackIndex = source.getStackIndex(c + 1, z + 1, t + 1);
					int montageStackIndex = montage.getStackIndex(
							isChannel ? 1 : c + 1, 
							isDepth ? 1 : z + 1, 
							isTime ? 1 : t + 1);					
					int montageXOffset = (tileIndex % rowCol[1]) * (dimensions.width + borderSize) + borderSize;
					int montageYOffset = (tileIndex / rowCol[1]) * (dimensions.height + borderSize) + borderSize;
					
					copyPixels(srcStack.getProcessor(srcStackIndex), 
							montageStack.getProcessor(montageStackIndex),
							0, 0,    // Source coordinate
							montageXOffset, montageYOffset,        // Destination coordinate
							dimensions.width, dimensions.height);  // Tile size
				}
			}
		}
		
		return montage;
	}
	
	/**
	 * Method to copy a section of pixels from a ImageProcessor to another image dynamically identifying the raw pixel data type.
	 * 
	 * @param source ImageProcessor of the source
	 * @param destination ImageProcessor of the destination
	 * @param srcX X position to start copying at in the source
	 * @param srcY Y position to start copying at in the source
	 * @param dstX X position to start copying to in the destination
	 * @param dstY Y position to start copying to in the destination
	 * @param tileWidth Width of the tile to copy
	 * @param tileHeight Height of the tile to copy
	 */
	private void copyPixels(ImageProcessor source, ImageProcessor destination, int srcX, int srcY, int dstX, int dstY, int tileWidth, int tileHeight) {
		int srcWidth = source.getWidth();
		int dstWidth = destination.getWidth();
		
		if (source.getBitDepth() == 8) {
			// 8-bit type
			byte[] srcPixels = (byte[]) source.getPixels();
			byte[] dstPixels = (byte[]) destination.getPixels();
			copyPixels(srcPixels, dstPixels, srcX, srcY, srcWidth, dstX, dstY, dstWidth, tileWidth, tileHeight);
		} else if (source.getBitDepth() == 16) {
			// 16-bit type
			short[] srcPixels = (short[]) source.getPixels();
			short[] dstPixels = (short[]) destination.getPixels();
			copyPixels(srcPixels, dstPixels, srcX, srcY, srcWidth, dstX, dstY, dstWidth, tileWidth, tileHeight);
		} else if (source.getBitDepth() == 24) {
			// 24-bit (RGB) type
			int[] srcPixels = (int[]) source.getPixels();
			int[] dstPixels = (int[]) destination.getPixels();
			copyPixels(srcPixels, dstPixels, srcX, srcY, srcWidth, dstX, dstY, dstWidth, tileWidth, tileHeight);
		} else if (source.getBitDepth() == 32) {
			// 32-bit (float) type
			float[] srcPixels = (float[]) source.getPixels();
			float[] dstPixels = (float[]) destination.getPixels();
			copyPixels(srcPixels, dstPixels, srcX, srcY, srcWidth, dstX, dstY, dstWidth, tileWidth, tileHeight);
		}
	}
	
	/**
	 * Overloaded method for {@link #copyPixels(ImageProcessor, ImageProcessor, int, int, int, int, int, int)},
	 * but takes *byte* arrays for source and destination image instead.
	 * 
	 * @param srcPixels byte array of the source
	 * @param dstPixels byte array of the destination
	 * @param srcX X position to start copying at in the source
	 * @param srcY Y position to start copying at in the source
	 * @param srcWidth Width of the source image
	 * @param dstX X position to start copying to in the destination
	 * @param dstY Y position to start copying to in the destination
	 * @param dstWidth Width of the destination image
	 * @param tileWidth Width of the tile to copy
	 * @param tileHeight Height of the tile to copy
	 */
	private void copyPixels(byte[] srcPixels, byte[] dstPixels, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int tileWidth, int tileHeight) {		
		for (int x = 0; x < tileWidth; x++) {
			for (int y = 0; y < tileHeight; y++) {
				dstPixels[(dstY + y) * dstWidth + (dstX + x)] = srcPixels[(srcY + y) * srcWidth + (srcX + x)];
			}
		}
	}
	
	/**
	 * Overloaded method for {@link #copyPixels(ImageProcessor, ImageProcessor, int, int, int, int, int, int)},
	 * but takes *short* arrays for source and destination image instead.
	 * 
	 * @param srcPixels short array of the source
	 * @param dstPixels short array of the destination
	 * @param srcX X position to start copying at in the source
	 * @param srcY Y position to start copying at in the source
	 * @param srcWidth Width of the source image
	 * @param dstX X position to start copying to in the destination
	 * @param dstY Y position to start copying to in the destination
	 * @param dstWidth Width of the destination image
	 * @param tileWidth Width of the tile to copy
	 * @param tileHeight Height of the tile to copy
	 */
	private void copyPixels(short[] srcPixels, short[] dstPixels, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int tileWidth, int tileHeight) {	
		for (int x = 0; x < tileWidth; x++) {
			for (int y = 0; y < tileHeight; y++) {
				dstPixels[(dstY + y) * dstWidth + (dstX + x)] = srcPixels[(srcY + y) * srcWidth + (srcX + x)];
			}
		}
	}
	
	/**
	 * Overloaded method for {@link #copyPixels(ImageProcessor, ImageProcessor, int, int, int, int, int, int)},
	 * but takes *integer* arrays for source and destination image instead.
	 * 
	 * @param srcPixels integer array of the source
	 * @param dstPixels integer array of the destination
	 * @param srcX X position to start copying at in the source
	 * @param srcY Y position to start copying at in the source
	 * @param srcWidth Width of the source image
	 * @param dstX X position to start copying to in the destination
	 * @param dstY Y position to start copying to in the destination
	 * @param dstWidth Width of the destination image
	 * @param tileWidth Width of the tile to copy
	 * @param tileHeight Height of the tile to copy
	 */
	private void copyPixels(int[] srcPixels, int[] dstPixels, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int tileWidth, int tileHeight) {	
		for (int x = 0; x < tileWidth; x++) {
			for (int y = 0; y < tileHeight; y++) {
				dstPixels[(dstY + y) * dstWidth + (dstX + x)] = srcPixels[(srcY + y) * srcWidth + (srcX + x)];
			}
		}
	}
	
	/**
	 * Overloaded method for {@link #copyPixels(ImageProcessor, ImageProcessor, int, int, int, int, int, int)},
	 * but takes *float* arrays for source and destination image instead.
	 * 
	 * @param srcPixels float array of the source
	 * @param dstPixels float array of the destination
	 * @param srcX X position to start copying at in the source
	 * @param srcY Y position to start copying at in the source
	 * @param srcWidth Width of the source image
	 * @param dstX X position to start copying to in the destination
	 * @param dstY Y position to start copying to in the destination
	 * @param dstWidth Width of the destination image
	 * @param tileWidth Width of the tile to copy
	 * @param tileHeight Height of the tile to copy
	 */
	private void copyPixels(float[] srcPixels, float[] dstPixels, int srcX, int srcY, int srcWidth, int dstX, int dstY, int dstWidth, int tileWidth, int tileHeight) {	
		for (int x = 0; x < tileWidth; x++) {
			for (int y = 0; y < tileHeight; y++) {
				dstPixels[(dstY + y) * dstWidth + (dstX + x)] = srcPixels[(srcY + y) * srcWidth + (srcX + x)];
			}
		}
	}
	
	/**
	 * Method to return the number of rows and columns, given an aspect ratio and a intended
	 * montage (the third-dimension not displayed).
	 * 
	 * @param aspectRatio Desired aspect ratio (width / height)
	 * @param montageDimension Number of tiles to place in the montage
	 * @return integer array with the number of rows and columns ({montage rows, montage columns})
	 */
	private int[] getRowCol(double aspectRatio, int montageDimension) {		
		// Calculate the number of row and columns
		int cols = (int) Math.max(1, Math.ceil(Math.sqrt(montageDimension * aspectRatio * this.srcImage.getHeight() / this.srcImage.getWidth())));
		int rows = (int) Math.round(Math.ceil(montageDimension * 1.0f / cols));
		
		return new int[] { rows, cols };		
	}
	
	/**
	 * Returns an information message to use in the dialog.
	 * 
	 * @param rowCol Integer array with the number of rows and columns
	 * @param borderSize Size of the border between the image tiles in pixels
	 * @param montageAxis Three-dimensional axis to display in the montage (time, channels or depth)
	 * @return information message string
	 */
	private String getInfoMessage(int[] rowCol, int borderSize, String montageAxis) {
		Dimensions montageDimensions = getMontageDimensions(rowCol, borderSize, montageAxis);
		// Calculate approximate memory usage
		double montageSizeEstimation = (double) montageDimensions.width * montageDimensions.height
				* montageDimensions.channels * montageDimensions.slices * montageDimensions.frames
				* this.srcImage.getBytesPerPixel();
		// Format size unit
		int i = 0;
		while (montageSizeEstimation > 1200 && i < SIZE_UNITS.length - 1) {
			montageSizeEstimation /= 1000;
			i++;
		}
		
		return String.format("Rows: %d\nColumns: %d\nXYCZT: %s\nSize: %.2f %s",
				rowCol[0], rowCol[1], montageDimensions.toString(), montageSizeEstimation, SIZE_UNITS[i]);
	}

	private Dimensions getMontageDimensions(int[] rowCol, int borderSize, String montageAxis) {
		Dimensions dimensions = new Dimensions(this.srcImage.getDimensions());
		// Add extra space required to display the desired number of images in border and number of rows and columns
		int montageWidth = (dimensions.width + borderSize) * rowCol[1] + borderSize;
		int montageHeight = (dimensions.height + borderSize) * rowCol[0] + borderSize;
		boolean isChannel = montageAxis.equals(Axis.CHANNELS);
		boolean isDepth = montageAxis.equals(Axis.DEPTH);
		boolean isTime = montageAxis.equals(Axis.TIME);
		
		return new Dimensions(new int[] {
			montageWidth, montageHeight,
			isChannel ? 1 : dimensions.channels,
			isDepth ? 1 : dimensions.slices,
			isTime ? 1 : dimensions.frames
		});
	}

	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		GenericDialogPlus plusDialog = (GenericDialogPlus) dialog;
		
		// Without an event, only consume all fields
		if (e == null) {
			plusDialog.getNextString();     // Skip title
			plusDialog.getNextChoice();     // Skip slice choice
			plusDialog.getNextNumber();	    // Skip ratio
			plusDialog.getNextNumber();     // Skip border
			
			return true;
		}
		
		// Reset the dialog field counters
		plusDialog.resetCounters();
		
		// Determine the number of rows and columns
		plusDialog.getNextString();     // Skip title
		String montageAxis = plusDialog.getNextChoice();
		double aspectRatio = plusDialog.getNextNumber() / 100.0;
		double border = plusDialog.getNextNumber();
		
		// Reset the counters again
		plusDialog.resetCounters();
		
		if (Double.isNaN(aspectRatio) || aspectRatio <= 0) {
			infoLabel.setText("Rows: --\nColumns: --\nXYCZT: --\nSize: --");
			return false;
		}
		
		Dimensions srcDimensions = new Dimensions(this.srcImage.getDimensions());
		int montageDimension = srcDimensions.getAxis(montageAxis);		
		int[] rowCol = getRowCol(aspectRatio, montageDimension);	
		
		if (Double.isNaN(border) || border < 0) {
			infoLabel.setText(String.format("Rows: %d\nColumns: %d\nXYCZT: --\nSize: --", rowCol[0], rowCol[1]));
			return false;
		} else {
			int borderSize = (int) Math.round(border);
			infoLabel.setText(getInfoMessage(rowCol, borderSize, montageAxis));
			return true;
		}
	}
}
