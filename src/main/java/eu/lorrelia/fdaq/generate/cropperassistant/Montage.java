package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Dimensions5D;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.process.LUT;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Arrays;

/**
 * An {@link ij.CompositeImage} that displays cell images of a fixed size in montage on a
 * grid-like layout. The montage is arranged to match a target view ratio by default, but
 * the number of rows or columns can also be bounded. See
 * {@link #setRatio(double)}, {@link #setMaxRows(int)} and {@link #setMaxCols(int)}.
 */
public class Montage extends CompositeImage {

	/**
	 * Static because defaultHyperstack reads these from the constructor's super call, before any
	 * instance field is initialised.
	 */
	private static int DEFAULT_BORDER_SIZE = 1;
	private static int DEFAULT_MIN_DISPLAYED_CELL_COUNT = 1;
	
	/** The 5D dimensions of the cell. All the cells have the same dimensions. */
	private Dimensions5D cellDimensions;
	
	/** Width in pixels of a spacing border between cells that are adjacent to each other */
	private int borderSize = DEFAULT_BORDER_SIZE;
	
	/** Value of pixels in a spacing border between cells */
	private float borderColor = 0;
	
	/** Number of cells that are stored */
	private int cellCount = 0;
	
	/** Minimal number of cells that should be displayed */
	private int minDisplayedCellCount = DEFAULT_MIN_DISPLAYED_CELL_COUNT;
	
	/** Number of cells that are displayed */
	private int displayedCellCount = 0;
	
	/** Ideal ratio of view */
	private double ratio = 1;
	
	/** Maximum number of rows */
	private int maxRows = Integer.MAX_VALUE;
	
	/** Maximum number of columns */
	private int maxCols = Integer.MAX_VALUE;

	
	/**
	 * Starts from a one-cell dummy canvas. The real grid is only built once setCellCount runs;
	 * until then displayedCellCount is 0.
	 */
	public Montage(Dimensions5D cellDimensions, int bitDepth) {
		super(defaultHyperstack(cellDimensions, bitDepth), CompositeImage.COMPOSITE);

		this.cellDimensions = cellDimensions;
		this.setOpenAsHyperStack(true);
		if (cellDimensions.getChannels() == 1) {
			// A single channel gets a white LUT so the composite shows it in grey levels rather
			// than a tinted colour.
			this.setChannelLut(LUT.createLutFromColor(Color.WHITE));
		}
	}
	
	/** returns a ImagePlus with dummy dimensions */
	public static ImagePlus defaultHyperstack(Dimensions5D cellDimensions, int bitDepth) {
		// dummy image
		Dimensions5D.Box5D box = cellDimensions.getBox();
		// Lays n = DEFAULT_MIN_DISPLAYED_CELL_COUNT cells on a ceil(sqrt(n)) square grid, with
		// borders only between cells. n = 1 gives exactly box.width by box.height; n = 4 would
		// give 2 * width + 1 border pixel.
		return IJ.createHyperStack(
				null, 
				box.width  * (int) Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT)) + (int)Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT)-1) * DEFAULT_BORDER_SIZE,
				box.height * (int) Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT)) + (int)Math.ceil(Math.sqrt(DEFAULT_MIN_DISPLAYED_CELL_COUNT)-1) * DEFAULT_BORDER_SIZE,
				box.channels,
				box.depth,
				box.time,
				bitDepth); 	
	}
	
	/** Defines the 5D dimensions of the cell. All the cells have the same dimensions. */
	public void setCellDimensions(Dimensions5D cellDimensions) { 
		this.cellDimensions = cellDimensions;
		updateCanvasSize();
	}

	/** The 5D dimensions of the cell. All the cells have the same dimensions. */
	public Dimensions5D getCellDimensions() {
		return cellDimensions;
	}

	/** Defines the number of cells that are stored. */
	public void setCellCount(int cellCount) {
		int prevCellCount = this.cellCount;
		this.cellCount = cellCount; 
		int ratioDisplayedCellCount = getDisplayedCellCountForRatio(cellCount);
		// The displayed count is only recomputed when the montage is emptied, outgrows its slots
		// or shrinks. Growth within the spare slots keeps the layout and the existing cell pixels
		// in place.
		if (cellCount == 0 || (cellCount > this.displayedCellCount)  || (cellCount < prevCellCount)  ) {
			this.displayedCellCount = ratioDisplayedCellCount;
		}
		// Must follow the displayedCellCount update, because the canvas size is derived from it.
		updateCanvasSize();
		// blank the slots of the cells that are no longer stored
		int[] rowsAndColumns = getRowsAndColumns();
		// Slots past rows * cols are not on the canvas, so only removed cells still inside the
		// grid are zeroed.
		for (int i = cellCount; i < Math.min(prevCellCount, rowsAndColumns[0] * rowsAndColumns[1]); i++) {
			setCellData(i / rowsAndColumns[1], i % rowsAndColumns[1], new float[cellDimensions.getBox().size]);
		}
	}

	/** Number of cells that are stored */
	public int getCellCount() {
		return cellCount;
	}

	/** overAllocation ratio, @see #overAllocation*/
	private float overAllocation = 0.2f;
	
	/** returns the minimal amount of cells that should be displayed for a given current cell count */
	private int getDisplayedCellCountForRatio(int cellCount) {
		// Example: cellCount 10, overAllocation 0.2 and min 1 give 10 + 2 = 12, then a full grid
		// for 12. With cellCount 0 this gives 0 + round(0.2) = 0 and an empty grid, so the max
		// below yields min slots.
		int overAllocatedCellCountForRatio = cellCount + Math.round(this.overAllocation * Math.max(this.minDisplayedCellCount, cellCount)); 
		int[] rc = getRowsAndColumns(overAllocatedCellCountForRatio);
		return Math.max(this.minDisplayedCellCount, rc[0] * rc[1]);
	}
	
	/** overAllocationRatio is the portion of slots that should be kept available above the cell count (relative to max(cellCount, minDisplayedCellCount)). */
	public void setOverAllocation(float overAllocationRatio) {
		this.overAllocation = Math.max(0, overAllocationRatio);
		setCellCount(this.cellCount);
	}
	
	/** overAllocationRatio is the portion of slots that should be kept available above the cell count (relative to max(cellCount, minDisplayedCellCount)). */
	public float getOverAllocation() {
		return this.overAllocation;
	}
	
	/** Minimum number of slots that should be displayed */
	public void setMinDisplayedCellCount(int minDisplayedCellCount) {
		// Kept at least 1 so an empty montage still shows one slot.
		this.minDisplayedCellCount = Math.max(1, minDisplayedCellCount);
		setCellCount(this.cellCount);
	}
	
	/** Minimum number of slots that should be displayed */
	public int getMinDisplayedCellCount() {
		return this.minDisplayedCellCount;
	}
	
	/** Defines the width (in pixels) of the border displayed between each cell */
	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
		updateCanvasSize();
	}

	/** Returns the width (in pixels) of the border displayed between each cell */
	public int getBorderSize() {
		return borderSize;
	}

	/** Defines the color of the border displayed between each cell */
	public void setBorderColor(float borderColor) {
		this.borderColor = borderColor;
		drawBorders();
	}

	public float getBorderColor() {
		return borderColor;
	}
	
	/**
	 * Defines the preferred view ratio (width/height) of the montage.
	 * The number of columns relative to rows is adjusted to
	 * take into account the dimension ratio of the cells.
	 * A value of <1 will display fewer columns than rows.
	 * Values <= 0 are replaced by 1.
	 */
	public void setRatio(double ratio) {
		this.ratio = ratio <= 0 ? 1 : ratio;
		// Reapplying the current count resizes the canvas, so the grid follows the new ratio.
		setCellCount(this.cellCount);
	}

	/**
	 * Returns the preferred view ratio (width/height) of the montage.
	 * @see #setRatio(double) 
	 */
	public double getRatio() {
		return ratio;
	}
	
	/** Sets a upper bound limit for the number of columns and removes the bound on rows. To remove the upper bound use {@link Integer#MAX_VALUE}. */
	public void setMaxCols(int maxCols) {
		this.maxCols = maxCols;
		maxRows = Integer.MAX_VALUE;
		setCellCount(this.cellCount);
	}
	
	/** Gets the upper bound value for the number of columns. */
	public int getMaxCols() {
		return this.maxCols;
	}
	
	/** Sets a upper bound limit for the number of rows and removes the bound on columns. To remove the upper bound use {@link Integer#MAX_VALUE}. */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		maxCols = Integer.MAX_VALUE;
		setCellCount(this.cellCount);
	}

	/** Gets the upper bound value for the number of rows. */
	public int getMaxRows() {
		return this.maxRows;
	}
	
	public int[] getRowsAndColumns() {
		return getRowsAndColumns(this.displayedCellCount);
	}
	
	/**
	 * number of rows and columns should provide minimal possible display of cell count using given ratio and max rows/cols
	 * result[0] = rows
	 * result[1] = cols
	 */
	public int[] getRowsAndColumns(int cellCount) {
		final int[] result = new int[]{0, 0};
		if (cellCount == 0) {
			return result;
		}
		
		// Widened to long because maxRows * maxCols at their MAX_VALUE defaults overflows int.
		if (cellCount > ((long)maxRows*(long)maxCols)) {
			// no more than max bounds
			result[0] = maxRows;
			result[1] = maxCols;
		} else {
			// cell aspect ratio
			double cellRatio = (cellDimensions.getWidth()+borderSize)/(double)(cellDimensions.getHeight()+borderSize);
			// ideal montage rows and columns
			int cols = (int)Math.ceil(Math.sqrt((cellCount *this.ratio) / cellRatio));
			int rows = (int)Math.ceil(Math.sqrt((cellCount*cellRatio)/this.ratio));
			// fit within bounds
			if (cols > maxCols) {
				// A capped axis sets the other to the fewest lines holding every cell; for
				// example, 12 cells with maxCols 2 give 6 rows.
				cols = maxCols;
				rows = (int)Math.ceil((double)cellCount/(double)cols);
			} else if (rows > maxRows) {
				rows = maxRows;
				cols = (int)Math.ceil((double)cellCount/(double)rows);
			}
			// search nearest
			double bestRatioError = Double.POSITIVE_INFINITY;
			int bestRows = Integer.MAX_VALUE;
			int bestCols = Integer.MAX_VALUE;
			boolean noneFound = true;
			// Tries every layout within 5 rows and 5 columns of the estimate, clamped to 1 and to
			// the bounds.
			for (int i = -5; i <= 5; i++) {
				for (int j = -5; j <= 5; j++) {
					int scaledCols = Math.max(1, Math.min(maxCols, cols+i));
					int scaledRows = Math.max(1, Math.min(maxRows, rows+j));
					// only keep layouts without a fully empty row or column
					if (scaledRows*scaledCols >= cellCount && (scaledRows-1)*scaledCols <= cellCount && scaledRows*(scaledCols-1) <= cellCount) {
						// Distance from the target ratio, scaled by slots per cell so that layouts
						// leaving more slots empty score worse.
						double ratioError = Math.abs(ratio - (scaledCols*cellRatio)/(double)scaledRows) * ((scaledRows*scaledCols*1.0)/(cellCount*1.0));
						// Strict comparison: on a tie the earlier candidate is kept.
						if (noneFound || ratioError < bestRatioError) {
							noneFound = false;
							bestRatioError = ratioError;
							bestRows = scaledRows;
							bestCols = scaledCols;
						}
					}
				}
			}
			// give nearest
			result[0] = bestRows;
			result[1] = bestCols;
		}
		return result;
	}

	/** returns an array 2 values: {row,col} with respective indexes of the cell index */
	public int[] getRowAndColumn(int cellIndex) {
		// With nothing stored the grid may be 0 x 0, and the division by its column count below
		// would fail.
		if (this.cellCount == 0) {
			return new int[]{0, 0};
		} else {
			int[] rowsAndColumns = getRowsAndColumns();
			return new int[] {
					cellIndex / rowsAndColumns[1],
					cellIndex % rowsAndColumns[1]			
			};
		}
	}

	/** returns the cell index under an x/y coordinate, or -1 if no stored cell is there. **/
	public int getCellIndex(double x, double y) {
		int[] rowsAndColumns = getRowsAndColumns();
		// Maps proportionally over the whole canvas, so a border pixel counts toward a
		// neighbouring cell.
		int col = (int) Math.floor(rowsAndColumns[1] * x / this.getWidth());
		int row = (int) Math.floor(rowsAndColumns[0] * y / this.getHeight());
		int cellIndex = getCellIndex(row, col);
		// Empty displayed slots beyond the stored count give -1.
		return cellIndex >= 0 && cellIndex < cellCount ? cellIndex : -1;
	}
	
	/** returns the cell from row and col **/
	public int getCellIndex(int row, int col) {
		int[] rowsAndColumns = getRowsAndColumns();
		return row * rowsAndColumns[1] + col;
	}
	
	/** sets the data for a cell **/
	public void setCellData(int cellIndex, float[] data) {
		int[] rowAndColumn = getRowAndColumn(cellIndex);
		setCellData(rowAndColumn[0], rowAndColumn[1], data);
	}

	/** sets the data for a cell **/
	public void setCellData(int row, int col, float[] data) {
		Dimensions5D.Box5D b = cellDimensions.getBox();
		// Each cell takes its size plus one border as pitch; for example, width 50, border 1 and
		// column 2 start at x = 102.
		int x0 = col * (b.width + borderSize);
		int y0 = row * (b.height + borderSize);
		ImageStack stack = this.getImageStack();
		// Writes all depth * channels * time planes starting from the first, so data must hold
		// width * height times that many values, i.e. box.size.
		stack.setVoxels(
				x0, 
				y0, 
				0, 
				b.width,
				b.height,
				b.depth * b.channels * b.time,
				data);
	}
	
	
	public void addCellBoxOverlay(int cellIndex, Color color, BasicStroke stroke) {
		int[] rowAndColumn = getRowAndColumn(cellIndex);
		int width = cellDimensions.getWidth() + borderSize;    
		int height = cellDimensions.getHeight() + borderSize;

		int x0 = width * rowAndColumn[1];
		int y0 = height * rowAndColumn[0];
		// The box ends at the cell edge and excludes the border that follows it.
		int x1 = x0 + cellDimensions.getWidth();
		int y1 = y0 + cellDimensions.getHeight();
		Overlay overlay = this.getOverlay();
		SimpleOverlay simpleOverlay = new SimpleOverlay(overlay);
		simpleOverlay
			.with(color, stroke)
			.rectangle(x0, y0, x1, y1, true);
		this.setOverlay(simpleOverlay);
	}
	
	public void addCellCrossOverlay(int cellIndex, Color color, BasicStroke stroke) {
		int[] rowAndColumn = getRowAndColumn(cellIndex);
		int width = cellDimensions.getWidth() + borderSize;    
		int height = cellDimensions.getHeight() + borderSize;

		int x0 = width * rowAndColumn[1];
		int y0 = height * rowAndColumn[0];
		int x1 = x0 + cellDimensions.getWidth();
		int y1 = y0 + cellDimensions.getHeight();
		Overlay overlay = this.getOverlay();
		SimpleOverlay simpleOverlay = new SimpleOverlay(overlay);
		simpleOverlay
			.with(color, stroke)
			.cross(0.5f * (x0+x1), 0.5f * (y0+y1), 0.5f * Math.min(x1 - x0, y1 - y0), 45, true);
		this.setOverlay(simpleOverlay);
	}
	
	/** update displayed canvas data based on cell data, row/col configuration and borders **/
	private void updateCanvasSize() {
		Dimensions5D.Box5D b = cellDimensions.getBox();
		// Until setCellCount has laid out a grid, the canvas holds a single blank cell.
		if (this.displayedCellCount == 0) {
			// create dummy data of a single cell if nothing is displayed
			this.setStack(
					ImageStack.create(
							b.width, 
							b.height, 
							b.channels * b.depth * b.time, 
							this.getBitDepth()), 
					b.channels, 
					b.depth, 
					b.time);
		} else {
			int[] rowsAndColumns = getRowsAndColumns();
			// border margin not included for last dimension
			int width = (b.width + borderSize) * rowsAndColumns[1] - borderSize;
			int height = (b.height + borderSize) * rowsAndColumns[0] - borderSize;
			int depth = b.depth;
			int channels = b.channels;
			int times = b.time;
			// only update if dimensions where changed
			if (!( 
					this.getWidth() == width &&
					this.getHeight() == height &&
					this.getNSlices() == depth &&
					this.getNChannels() == channels &&
					times == this.getNFrames())) {

				// create empty data
				this.setStack(
						ImageStack.create(
								width, 
								height, 
								channels * depth * times, 
								this.getBitDepth()), 
						channels, 
						depth, 
						times);
				// draw borders
				if (this.borderColor != 0) {
					// A new stack is zero-filled, so borders of colour 0 need no drawing.
					this.drawBorders();
				}
			}
		}
	}

	/** Draw border around cells after resize or color change. */
	private void drawBorders() {
		int[] rowsAndColumns = getRowsAndColumns();
		final int width = this.getWidth();
		final int height = this.getHeight();
		int stackSize = this.getNSlices()*this.getNChannels()*this.getNFrames();

		ImageStack stack = this.getImageStack();
		// One buffer serves every horizontal border: width by borderSize pixels across all planes.
		float[] horizontalPixels = new float[width * stackSize * borderSize];
		Arrays.fill(horizontalPixels, this.borderColor);	
		for (int i = 1; i < rowsAndColumns[0]; i++) {
			// Border i lies just above row i, so only the gaps between rows are filled, never the
			// outer edges.
			stack.setVoxels(0, (cellDimensions.getHeight() + borderSize) * i - borderSize, 0, width, borderSize, stackSize, horizontalPixels);
		}
		float[] verticalPixels = new float[height * stackSize * borderSize];
		Arrays.fill(verticalPixels, this.borderColor);	
		for (int j = 1; j < rowsAndColumns[1]; j++) {
			stack.setVoxels((cellDimensions.getWidth() + borderSize) * j - borderSize, 0, 0, borderSize, height, stackSize, verticalPixels);
		}
	}

	/** Overriden to force it open as a hyperstack and refresh the window. */
	@Override
	public void setStack(ImageStack stack, int channels, int slices, int frames) {
		super.setDimensions(channels, slices, frames);
		this.setOpenAsHyperStack(true);
		super.setStack(stack, channels, slices, frames);
		ImageWindow w = getWindow();
		// An open window is refreshed so it picks up the new canvas size; before the image is
		// shown there is none.
		if (w!=null)
			w.updateImage(this);
	}
}
