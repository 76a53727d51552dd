package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Dimensions5D;
import eu.lorrelia.fdaq.imagejext.Dimensions5D.Box5D;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.process.LUT;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Arrays;

public class Montage extends CompositeImage {
	
	private static int DEFAULT_BORDER_SIZE = 1;
	private static int DEFAULT_MIN_DISPLAYED_CELL_COUNT = 1;
	
	private Dimensions5D cellDimensions;
	private int borderSize = DEFAULT_BORDER_SIZE;
	private float borderColor = 0;
	
	private float overAllocation = 0.2f;
	private int cellCount = 0;
	private int minDisplayedCellCount = DEFAULT_MIN_DISPLAYED_CELL_COUNT;
	private int displayedCellCount = 0;
	private double ratio = 1.0;
	private int maxRows = Integer.MAX_VALUE;
	private int maxCols = Integer.MAX_VALUE;
	
	public Montage(Dimensions5D cellDimensions, int bitDepth) {
		super(defaultHyperstack(cellDimensions, bitDepth), COMPOSITE);
		this.cellDimensions = cellDimensions;
		this.setOpenAsHyperStack(true);
		if(cellDimensions.getChannels() == 1) this.setChannelLut(LUT.createLutFromColor(Color.WHITE));
	}
	
	public static ImagePlus defaultHyperstack(Dimensions5D cellDimensions, int bitDepth) {
		Box5D cellDims = cellDimensions.getBox();
		
		return IJ.createHyperStack(null, 
				(cellDims.width + DEFAULT_BORDER_SIZE) * ((int) Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT))) - DEFAULT_BORDER_SIZE,
				(cellDims.height + DEFAULT_BORDER_SIZE) * ((int) Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT))) - DEFAULT_BORDER_SIZE,
				cellDims.channels, cellDims.depth, cellDims.time, bitDepth);
	}
	
	public void setCellDimensions(Dimensions5D cellDimensions) {
		this.cellDimensions = cellDimensions;
		updateCanvasSize();
	}
	
	public Dimensions5D getCellDimensions() {
		return cellDimensions;
	}
	
	public void setCellCount(int cellCount) {
		int oldCellCount = this.cellCount;
		this.cellCount = cellCount;
		int displayedCellCountForRatio = getDisplayedCellCountForRatio(cellCount);
		
		if(cellCount == 0 || cellCount > this.displayedCellCount || cellCount < oldCellCount) 
			this.displayedCellCount = displayedCellCountForRatio;
		
		updateCanvasSize();
	}
	
	public int getCellCount() {
		return cellCount;
	}
	
	private int getDisplayedCellCountForRatio(int cellCount) {
		int[] rowsAndCols = getRowsAndColumns(cellCount + Math.round(overAllocation * Math.max(minDisplayedCellCount, cellCount)));
		return Math.max(minDisplayedCellCount, rowsAndCols[0] * rowsAndCols[1]);
	}
	
	public void setOverAllocation(float overAllocation) {
		this.overAllocation = Math.max(0, overAllocation);
		setCellCount(cellCount);
	}
	
	public float getOverAllocation() {
		return overAllocation;
	}
	
	public void setMinDisplayedCellCount(int minDisplayedCellCount) {
		this.minDisplayedCellCount = Math.max(1, minDisplayedCellCount);
		setCellCount(cellCount);
	}
	
	public int getMinDisplayedCellCount() {
		return minDisplayedCellCount;
	}
	
	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
		updateCanvasSize();
	}
	
	public int getBorderSize() {
		return borderSize;
	}
	
	public void setBorderColor(float borderColor) {
		this.borderColor = borderColor;
		drawBorders();
	}
	
	public float getBorderColor() {
		return borderColor;
	}
	
	public void setRatio(double ratio) {
		this.ratio = ratio <= 0 ? 1.0 : ratio;
		setCellCount(cellCount);
	}
	
	public double getRatio() {
		return ratio;
	}
	
	public void setMaxCols(int maxCols) {
		this.maxCols = maxCols;
		this.maxRows = Integer.MAX_VALUE;
	}
	
	public int getMaxCols() {
		return maxCols;
	}
	
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		this.maxCols = Integer.MAX_VALUE;
	}
	
	public int getMaxRows() {
		return maxRows;
	}
	
	public int[] getRowsAndColumns() {
		return getRowsAndColumns(displayedCellCount);
	}
	
	public int[] getRowsAndColumns(int count) {
		if(count == 0) return new int[] { 0, 0 };
		if(count > ((long) maxRows) * ((long) maxCols)) return new int[] { maxRows, maxCols };
		
		double dimRatio = (cellDimensions.getWidth() + borderSize) * 1.0 / (cellDimensions.getHeight() + borderSize);
		int guessCols = (int) Math.ceil(Math.sqrt(count * ratio / dimRatio));
		int guessRows = (int) Math.ceil(Math.sqrt(count * dimRatio / ratio));
		
		if(guessCols > maxCols) {
			guessCols = maxCols;
			guessRows = (int) Math.ceil(count / guessCols);
		}
		else if(guessRows > maxRows){
			guessRows = maxRows;
			guessCols = (int) Math.ceil(count / guessRows);
		}
		
		double bestDiff = Double.POSITIVE_INFINITY;
		int[] bestPair = new int[] { 0, 0 };
		
		int k = 0;
		boolean colDone = false;
		while(k < 5 || !colDone) {
			//Scan the edges of a square of half-size k around the guess
			for(int j = 0; j < 2; j++) {
				for(int i = -k; i <= k; i++) {
					int nCols = Math.max(1, Math.min(maxCols, guessCols + k * (j * 2 - 1)));
					int nRows = Math.max(1, Math.min(maxRows, guessRows + i));
					if(nRows * nCols >= count && (nRows - 1) * nCols <= count && nRows * (nCols - 1) <= count) {
						double nRatio = nCols * dimRatio / nRows;
						double nDiff = Math.abs(ratio - nRatio) * ((nRows * nCols) * 1.0 / count);
						if(nDiff < bestDiff) {
							bestDiff = nDiff;
							bestPair[0] = nRows;
							bestPair[1] = nCols;
							colDone = true;
						}
					}
				}
				for(int i = -k; i <= k; i++) {
					int nCols = Math.max(1, Math.min(maxCols, guessCols + i));
					int nRows = Math.max(1, Math.min(maxRows, guessRows + k * (j * 2 - 1)));
					if(nRows * nCols >= count && (nRows - 1) * nCols <= count && nRows * (nCols - 1) <= count) {
						double nRatio = nCols * dimRatio / nRows;
						double nDiff = Math.abs(ratio - nRatio) * ((nRows * nCols) * 1.0 / count);
						if(nDiff < bestDiff) {
							bestDiff = nDiff;
							bestPair[0] = nRows;
							bestPair[1] = nCols;
							colDone = true;
						}
					}
				}
			}
			k++;
		}
		
		return bestPair;
	}
	
	public int[] getRowAndColumn(int index) {
		if(cellCount == 0) return new int[] { 0, 0 };
		int[] rowsAndColumns = getRowsAndColumns();
		
		return new int[] { index / rowsAndColumns[1], index % rowsAndColumns[1] };
	}
	
	public int getCellIndex(double x, double y) {
		int[] rowsAndColumns = getRowsAndColumns();
		
		int col = (int) Math.floor(rowsAndColumns[1] * x / getWidth());
		int index = getCellIndex((int) Math.floor(rowsAndColumns[0] * y / getHeight()), col);
		
		if(index >= 0 && index < cellCount) return index;
		return -1;
	}
	
	public int getCellIndex(int row, int col) {
		return row * getRowsAndColumns()[1] + col;
	}
	
	public void setCellData(int index, float[] data) {
		int[] rowAndColumn = getRowAndColumn(index);
		setCellData(rowAndColumn[0], rowAndColumn[1], data);
	}
	
	public void setCellData(int row, int col, float[] data) {
		Box5D cellDims = cellDimensions.getBox();
		int x0 = (cellDims.width + borderSize) * col;
		int y0 = (cellDims.height + borderSize) * row;
		
		getImageStack().setVoxels(x0, y0, 0, cellDims.width, cellDims.height, cellDims.depth * cellDims.channels * cellDims.time, data);
	}
	
	public void addCellBoxOverlay(int index, Color color, BasicStroke stroke) {
		int[] rowAndColumn = getRowAndColumn(index);
		int l = (cellDimensions.getWidth() + borderSize) * rowAndColumn[1];
		int t = (cellDimensions.getHeight() + borderSize) * rowAndColumn[0];
		int r = l + cellDimensions.getWidth();
		int b = t + cellDimensions.getHeight();
		
		SimpleOverlay overlay = new SimpleOverlay(this.getOverlay());
		overlay.with(color, stroke).rectangle(l, t, r, b, true);
		this.setOverlay(overlay);
	}
	
	public void addCellCrossOverlay(int index, Color color, BasicStroke stroke) {
		int[] rowAndColumn = getRowAndColumn(index);
		int l = (cellDimensions.getWidth() + borderSize) * rowAndColumn[1];
		int t = (cellDimensions.getHeight() + borderSize) * rowAndColumn[0];
		int r = l + cellDimensions.getWidth();
		int b = t + cellDimensions.getHeight();
		
		SimpleOverlay overlay = new SimpleOverlay(this.getOverlay());
		overlay.with(color, stroke).cross(0.5f * (l + r), 0.5f * (t + b), 0.5f * Math.min(r - l, b - t), 45, true);
		this.setOverlay(overlay);
	}
	
	private void updateCanvasSize() {
		Box5D cellDims = cellDimensions.getBox();
		if(displayedCellCount == 0) {
			ImageStack emptyStack = ImageStack.create(cellDims.width , cellDims.height, 
					cellDims.channels * cellDims.depth * cellDims.time, this.getBitDepth());
			
			this.setStack(emptyStack, cellDims.channels, cellDims.depth, cellDims.time);
			return;
		}
		
		int[] rowsAndColumns = getRowsAndColumns();
		int width = (cellDims.width + borderSize) * rowsAndColumns[1] - borderSize;
		int height = (cellDims.height + borderSize) * rowsAndColumns[0] - borderSize;
		int depth = cellDims.depth;
		int channels = cellDims.channels;
		int time = cellDims.time;
		
		if(this.getWidth() != width || this.getHeight() != height || 
				this.getNSlices() != depth || this.getNChannels() != channels || time != this.getNFrames()) {
			ImageStack newStack = ImageStack.create(width, height, channels * depth * time, this.getBitDepth());
			this.setStack(newStack, channels, depth, time);
			
			if(borderColor != 0) drawBorders();
		}
	}
	
	private void drawBorders() {
		int[] rowsAndColumns = getRowsAndColumns();
		
		int width = this.getWidth();
		int height = this.getHeight();
		int depth = this.getNSlices();
		int channels = this.getNChannels();
		int time = this.getNFrames();
		
		ImageStack stack = this.getImageStack();
		float[] horizontalGap = new float[width * depth * channels * time * borderSize];
		Arrays.fill(horizontalGap, borderColor);
		for(int i = 1; i < rowsAndColumns[0]; i++) {
			stack.setVoxels(0, (cellDimensions.getHeight() + borderSize) * i - borderSize, 0, 
					width, borderSize, depth * channels * time, horizontalGap);
		}
		
		float[] verticalGap = new float[height * depth * channels * time * borderSize];
		Arrays.fill(verticalGap, borderColor);
		for(int i = 1; i < rowsAndColumns[1]; i++) {
			stack.setVoxels((cellDimensions.getWidth() + borderSize) * i - borderSize, 0, 0, 
					borderSize, height, depth * channels * time, verticalGap);
		}
	}
	
	@Override
	public void setStack(ImageStack stack, int nChannels, int nSlices, int nFrames) {
		super.setDimensions(nChannels, nSlices, nFrames);
		this.setOpenAsHyperStack(true);
		super.setStack(stack, nChannels, nSlices, nFrames);
		
		ImageWindow window = this.getWindow();
		if(window != null) window.updateImage(this);
	}
	
}
