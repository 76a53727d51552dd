package eu.lorrelia.fdaq.transform;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.bouncycastle.util.Arrays;

/**
 * 3D version of the Ultimate Points plugin.
 * This plugin detects ultimate points on a stack/hyperstack with any channels and frames
 * (ultimately a 5D stack => all 3D channel slices are processed independently from each other).
 */
public class Ultimate_Points_3D implements PlugIn
{
	private static final String ERROR_NOT_BINARY = "8-bit binary (0 and 255 only) image required.";
	private static final String LABEL_PROCESS_CHANNELS = "Process all channels";
	private static final String LABEL_PROCESS_FRAMES = "Process all frames";
	private static final String PLUGIN_NAME = "Ultimate Points";
	private static final String COLUMN_X = "x";
	private static final String COLUMN_Y = "y";
	private static final String COLUMN_C = "channel";
	private static final String COLUMN_Z = "slice";
	private static final String COLUMN_T = "frame";
	private static final String COLUMN_V = "value";

	/** Lookup table for the neighbor offsets to the Z coordinate */
	private static final int[] NDZ = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/** Lookup table for the neighbor offsets to the Y coordinate */
	private static final int[] NDY = new int[] { -1, -1, -1, 0, 0, 0, 1, 1, 1, -1, -1, -1, 0, 0, 1, 1, 1, -1, -1, -1, 0, 0, 0, 1, 1, 1 };
	/** Lookup table for the neighbor offsets to the X coordinate */
	private static final int[] NDX = new int[] { -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1 };
	/**
	 * Lookup table of the neighbors (indices into NDX/NDY/NDZ) that lie inside the image.
	 * Grouped by Z position; within each group ordered by Y position and then X position,
	 * each as (first, last, interior).
	 */
	private static final int[][] NDI = new int[][]{
			// First slice (Z=0) of a multi-slice stack
			new int[]{13, 15, 16, 21, 22, 24, 25},
			new int[]{12, 14, 15, 20, 21, 23, 24},
			new int[]{12, 13, 14, 15, 16, 20, 21, 22, 23, 24, 25},
			new int[]{10, 11, 13, 18, 19, 21, 22},
			new int[]{9, 10, 12, 17, 18, 20, 21},
			new int[]{9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22},
			new int[]{10, 11, 13, 15, 16, 18, 19, 21, 22, 24, 25},
			new int[]{9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24},
			new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25},
			// Last slice (Z=nSlices-1)
			new int[]{4, 5, 7, 8, 13, 15, 16},
			new int[]{3, 4, 6, 7, 12, 14, 15},
			new int[]{3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16},
			new int[]{1, 2, 4, 5, 10, 11, 13},
			new int[]{0, 1, 3, 4, 9, 10, 12},
			new int[]{0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13},
			new int[]{1, 2, 4, 5, 7, 8, 10, 11, 13, 15, 16},
			new int[]{0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15},
			new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
			// Single slice
			new int[]{13, 15, 16},
			new int[]{12, 14, 15},
			new int[]{12, 13, 14, 15, 16},
			new int[]{10, 11, 13},
			new int[]{9, 10, 12},
			new int[]{9, 10, 11, 12, 13},
			new int[]{10, 11, 13, 15, 16},
			new int[]{9, 10, 12, 14, 15},
			new int[]{9, 10, 11, 12, 13, 14, 15, 16},
			// Interior slices
			new int[]{4, 5, 7, 8, 13, 15, 16, 21, 22, 24, 25},
			new int[]{3, 4, 6, 7, 12, 14, 15, 20, 21, 23, 24},
			new int[]{3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24, 25},
			new int[]{1, 2, 4, 5, 10, 11, 13, 18, 19, 21, 22},
			new int[]{0, 1, 3, 4, 9, 10, 12, 17, 18, 20, 21},
			new int[]{0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22},
			new int[]{1, 2, 4, 5, 7, 8, 10, 11, 13, 15, 16, 18, 19, 21, 22, 24, 25},
			new int[]{0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24},
			new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25}
	};
	/** Big value used to initialize the foreground pixels of the distance map. */
	private static final float BIG_VALUE = 10000000000f;
	/** Maximum value difference for a neighbor to be included in the plateau of a maximum. */
	private static final float PLATEAU_TOLERANCE = 0.75f;
	
	/** Whether to process all channels or only the channel of the current active image */
	private boolean allChannels = false;
	/** Whether to process all frames or only the frame of the current active image */
	private boolean allFrames = false;
	/** Whether to show the progress in ImageJ's inbuilt progressbar and status text */
	private boolean showIJProgress = true;

	public Ultimate_Points_3D()
	{
	}

	@Override
	public void run(String arg)
	{
		ImagePlus imp = IJ.getImage();
		// Only the current processor is checked for 0/255 content. The cast relies on the
		// bit-depth test, which short-circuits first.
		if(imp.getBitDepth() != 8 || !((ByteProcessor)imp.getProcessor()).isBinary())
		{
			IJ.error(ERROR_NOT_BINARY);
			return;
		}
		
		ImageStack s = imp.getImageStack();
		ImageIndexer ii = new ImageIndexer(imp);
		int width = imp.getWidth();
		int height = imp.getHeight();
		int nChannels = imp.getNChannels();
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();
		
		// dialog for channel/frame ultimate points calculation
		if(nChannels > 1 || nFrames > 1)
		{
			GenericDialogPlus gd = new GenericDialogPlus(PLUGIN_NAME+"...");
			if(nChannels > 1) gd.addCheckbox(LABEL_PROCESS_CHANNELS, allChannels);
			if(nFrames > 1) gd.addCheckbox(LABEL_PROCESS_FRAMES, allFrames);
			
			gd.showDialog();
			if(gd.wasCanceled()) return;
			
			if(nChannels > 1) allChannels = gd.getNextBoolean();
			if(nFrames > 1) allFrames = gd.getNextBoolean();
		}
		
		ResultsTable rt = new ResultsTable();
		boolean hasChannels = nChannels > 1;
		boolean hasSlices = nSlices > 1;
		boolean hasFrames = nFrames > 1;
		
		// imp.getC() and imp.getT() are 1-based, while the loops use 0-based, end-exclusive
		// ranges.
		int channelStart = hasChannels && allChannels ? 0 : imp.getC()-1;
		int channelEnd = hasChannels && allChannels ? nChannels: imp.getC();
		int frameStart = hasFrames && allFrames ? 0 : imp.getT()-1;
		int frameEnd = hasFrames && allFrames ? nFrames : imp.getT();
		float current = 0;
		// Progress counts whole channel/frame volumes. Intermediate steps add fractions such as
		// 0.79 and 0.83 of one volume.
		float max = (frameEnd - frameStart) * (channelEnd - channelStart);
		
		// Byte array for optimum performance. Each slice is 1 byte array. Indexing 1 pixel: [ slice ][ x + y * w ]
		byte[][] addressedVoxels = new byte[nSlices][width*height];
		// Number of points found
		int total = 0;
		// Initialize minValue/maxValue (used later on to set the display range for showing the points)
		byte minValue = (byte)127, maxValue = (byte)0;
		
		for(int frame=frameStart;frame<frameEnd;frame++)
		{
			for(int ch=channelStart;ch<channelEnd;ch++)
			{
				showProgress(current, max);
				// A fresh distance map is allocated per volume, so no values leak between channels
				// or frames.
				float[][] d = new float[nSlices][width*height];
				// Get the binary pixels
				loadBinaryVoxels(s, ch, frame, ii, addressedVoxels);
	
				// Find distance map using Felzenswalb & Huttenlocher distance algorithm
				getEuclideanDistanceMap(addressedVoxels, ii, d);
				
				// Find local maxima in the distance map
				showProgress(current + 0.79f, max);
				List<Pixel3d> maxima = findLocalMaxima(d, ii);
				
				// Identify all maxima with the same value and reduce them to 1 point each
				showProgress(current + 0.83f, max);
				maxima = identifyMaxima(maxima, ii, PLATEAU_TOLERANCE, d);

				// Sort by value high-low
				maxima.sort((Pixel3d o1, Pixel3d o2) -> -Float.compare(o1.v, o2.v));

				// Show the maxima in the Results table
				for(int i=0;i<addressedVoxels.length;i++) // Important to clear first!
					Arrays.fill(addressedVoxels[i], (byte)0);

				// addressedVoxels now holds the stack's own pixel arrays, cleared just above, so
				// each point's value (ceil of the distance, capped at 255) is drawn into the image
				// itself. This is why the image is later flagged as changed.
				for(Pixel3d p : maxima)
				{
					rt.addRow();
					rt.addValue(COLUMN_X, p.x);
					rt.addValue(COLUMN_Y, p.y);
					if(hasChannels)
						rt.addValue(COLUMN_C, ch);
					if(hasSlices)
						rt.addValue(COLUMN_Z, p.z);
					if(hasFrames)
						rt.addValue(COLUMN_T, frame);
					rt.addValue(COLUMN_V, p.v);
					addressedVoxels[p.z][ii.getPixelIndex(p.x, p.y)] = (byte)Math.min(Math.ceil(p.v), 255);
					minValue = (byte)Math.min(minValue, addressedVoxels[p.z][ii.getPixelIndex(p.x, p.y)]);
					maxValue = (byte)Math.max(maxValue, addressedVoxels[p.z][ii.getPixelIndex(p.x, p.y)]);
					total++;
				}
				
				current += 1.0f;
			}
		}
		
		showProgress(max, max);
		// The table and display update happen only when at least one point was found. In macro
		// mode an empty result is silent.
		if(total > 0)
		{
			// Show Results table
			rt.show("Results");
			// Show the points found
			imp.changes = true;
			imp.setDisplayRange(minValue, maxValue, 7);
			imp.updateAndDraw();
		}
		else if(!IJ.isMacro())
			IJ.error("No ultimate points found.");
	}

	/**
	 * Initializes the distance map and
	 * calls the Euclidean distance algorithm by Felzenswalb & Huttenlocher
	 * for each X, Y and Z dimension.
	 * The result is written into result, a float array for each Z slice. Indexing 1 pixel: [ slice ][ x + y * w ]
	 */
	public void getEuclideanDistanceMap(byte[][] addressedVoxels, ImageIndexer ii, float[][] result)
	{
		// Voxels equal to 0 are the seeds at distance 0. Every other voxel starts at BIG_VALUE,
		// which acts as infinity but stays finite, so the parabola intersections never produce
		// NaN.
		int background = 0;
		final int nSlices = ii.getNSlices();
		final int w = ii.getWidth();
		final int h = ii.getHeight();
		
		// Put all 0 pixels at 0 distance, and all other pixels at big distance (BIG_VALUE)
		for(int z=0;z<nSlices;z++)
			for(int pos=0;pos<w*h;pos++)
				result[z][pos] = addressedVoxels[z][pos] == background ? 0 : BIG_VALUE;
		
		// Working buffer for one line of the image
		// dataset[0] = input line, dataset[1] = output line
		float[][] dataset = new float[2][Math.max(w, Math.max(h, nSlices))];
			
		// Run perpendicular to the column along the rows, then along all
		// columns. We start with the slices and then the rows, to avoid
		// the memory caches problems for large images.
		
		// Along X direction
		for(int z=0;z<nSlices;z++)
		{
			for(int y=0;y<h;y++)
			{
				for(int x=0;x<w;x++)
					dataset[0][x] = result[z][ii.getPixelIndex(x, y)];	
				getSquaredEuclideanDistance1d(dataset, w);
				for(int x=0;x<w;x++)
					result[z][ii.getPixelIndex(x, y)] = dataset[1][x];
			}
		}
		
		// Along Y direction
		for(int z=0;z<nSlices;z++)
		{
			for(int x=0;x<w;x++)
			{
				for(int y=0;y<h;y++)
					dataset[0][y] = result[z][ii.getPixelIndex(x, y)];
				getSquaredEuclideanDistance1d(dataset, h);
				for(int y=0;y<h;y++)
					result[z][ii.getPixelIndex(x, y)] = dataset[1][y];
			}
		}
			
		// Along Z direction, only for more than 2 slices
		if(nSlices > 2)
		{
			for(int x=0;x<w;x++)
			{
				for(int y=0;y<h;y++)
				{
					int pos = ii.getPixelIndex(x, y);
					for(int z=0;z<nSlices;z++)
						dataset[0][z] = result[z][pos];
					getSquaredEuclideanDistance1d(dataset, nSlices);
					for(int z=0;z<nSlices;z++)
						result[z][pos] = dataset[1][z];
				}
			}
		}
		
		// Take the square root to get the Euclidean distance
		for(int z=0;z<result.length;z++)
		{
			for(int pos=0;pos<result[z].length;pos++)
			{
				// The passes work on squared distances. The root is taken only once, at the end,
				// so the separable passes stay exact.
				result[z][pos] = (float)Math.sqrt(result[z][pos]);
			}
		}
	}

	/**
	 * Felzenswalb & Huttenlocher squared Euclidean distance algorithm for one line.
	 * 	
	 * @param dataset
	 *            dataset[0] holds the input values, the squared distances
	 *            are written into dataset[1]
	 * @param nElements
	 *            Number of elements to be processed
	 */
	public static void getSquaredEuclideanDistance1d(float[][] dataset, int nElements)
	{
		// Lower envelope of the parabolas:
		// voronoiLimitIndex holds the vertex position of each parabola
		// voronoiLimit holds the position of the intersection with the previous
		// parabola
		
		int k = 0;
		// Initialize first element vertex to origin
		int[] voronoiLimitIndex = new int[nElements];
		voronoiLimitIndex[k] = 0;
		// Coordinates of the first two Voronoi limits
		float[] voronoiLimit = new float[nElements+1];
		// The minus-infinity sentinel guarantees that the k-- backtracking in the loop below stops
		// at k=0.
		voronoiLimit[0] = Float.NEGATIVE_INFINITY;
		voronoiLimit[1] = Float.POSITIVE_INFINITY;
		
		// find parabola vertex positions
		for(int q=1;q<nElements;q++)
		{
			float fct_ = dataset[0][q]; // pixel q
			while(true)
			{
				int r = voronoiLimitIndex[k];											// vertex of the current parabola
				// This is the position where parabolas rooted at r and q are equally low:
				// ((f(q)+q²)-(f(r)+r²)) / (2(q-r)). Example: input [0, BIG, BIG] yields output [0,
				// 1, 4].
				float s = ( r*r - q*q + dataset[0][r] - fct_ ) / ( 2 * ( r - q ) ); // intersection of parabolas r and q
				if (s > voronoiLimit[k])
				{
					// intersection found
					k++;
					voronoiLimitIndex[k] = q;
					voronoiLimit[k] = s;
					voronoiLimit[k+1] = Float.POSITIVE_INFINITY;
					break;
				}
				else
				{
					// intersection was not yet found (go to previous voronoi limit position)
					k--;
				}
			}
		}
		// Now propagate the parabola position into each pixel position
		k = 0;
		for(int q=0;q<nElements;q++)
		{
			// The trailing +infinity limit stops this scan at the last parabola.
			while(voronoiLimit[k+1]<q) // Voronoi limit of zone k reached?
				k++;
			float d = q - voronoiLimitIndex[k];
			dataset[1][q] = d*d + dataset[0][voronoiLimitIndex[k]];
		}
	}
	
	/** Identify local maxima in euclideanDistanceMap. */
	public List<Pixel3d> findLocalMaxima(float[][] d, ImageIndexer ii)
	{
		List<Pixel3d> maxima = new ArrayList<>();
		int nSlices = ii.getNSlices();
		int width = ii.getWidth();
		int height = ii.getHeight();

		for(int z=0;z<nSlices;z++)
		{
			// edge of the stack
			int[] ndi = getNDI(1, 1, z, ii);
			for(int x=1;x<width-1;x++)
			{
				for(int y=1;y<height-1;y++)
				{
					int pos = ii.getPixelIndex(x, y);
					float current = d[z][pos];
					if(current == 0)
						continue;

					boolean isMax = true;

					for(int nn=0;nn<ndi.length;nn++)
					{
						int i_z = NDZ[ndi[nn]];
						int i_x = NDX[ndi[nn]];
						int i_y = NDY[ndi[nn]];
						// The comparison is non-strict, so equal-valued neighbours are all kept as
						// maxima. identifyMaxima merges these plateaus later.
						if(d[z + i_z][ii.getPixelIndex(x+i_x, y+i_y)] > current)
						{
							isMax = false;
							break;
						}
					}

					if(isMax)
						maxima.add(new Pixel3d(x, y, z, current));
				}
			}
		}

		return maxima;
	}

	/**
	 * Decide which local maxima are ultimate points: touching plateaus are
	 * identified as a plateau-ultimate point at the average position.
	 */
	public List<Pixel3d> identifyMaxima(List<Pixel3d> maxima, ImageIndexer ii, float plateauTolerance, float[][] d)
	{
		/*
		 * For each (not yet included) maximum:
		 *   Flood fill over all connected neighbors within the plateau tolerance of the maximum
		 *   Neighbors with exactly the maximum's value add to the center coordinates
		 *   Add the average of the center coordinates to the final list
		 */
		
		// Sort pixels from high intensity till low intensity
		maxima.sort((Pixel3d o1, Pixel3d o2) -> -Float.compare(o1.v, o2.v));

		HashSet<Pixel3d> processed = new HashSet<>();
		List<Pixel3d> finalMaxima = new ArrayList<Pixel3d>();

		Pixel3d current;
		Queue<Pixel3d> processing;
		Pixel3d n;
		for(int mm=0;mm<maxima.size();mm++)
		{
			if(processed.contains(maxima.get(mm)))
				continue;

			// Process all interconnected pixels
			processing = new LinkedList<>();
			// [x,y,z,c] = sums of the center pixel coordinates and their count; the average is the center
			int[] center = new int[]{ maxima.get(mm).x, maxima.get(mm).y, maxima.get(mm).z, 1 };
			processed.add(maxima.get(mm));
			processing.add(maxima.get(mm));

			while((current = processing.poll()) != null)
			{
				int[] ndi = getNDI(current, ii);
				for(int nn=0;nn<ndi.length;nn++)
				{
					int x = current.x + NDX[ndi[nn]];
					int y = current.y + NDY[ndi[nn]];
					int z = current.z + NDZ[ndi[nn]];
					float neighbor = d[z][ii.getPixelIndex(x, y)];
					n = new Pixel3d(x, y, z, neighbor);
					// Background (distance 0) stops the flood. Pixel3d equality includes the
					// value, but d gives each position exactly one value, so position identity
					// holds.
					if(neighbor <= 0 || processed.contains(n))
						continue;

					processed.add(n);
					// Tolerance is measured against the seed maximum, not the current pixel.
					// Pixels below it are marked processed but not expanded. Only exact ties move
					// the centre.
					if(neighbor + plateauTolerance >= maxima.get(mm).v)
					{
						if(neighbor == maxima.get(mm).v)
						{
							center[0] += n.x;
							center[1] += n.y;
							center[2] += n.z;
							center[3]++;
						}
						processing.add(n);
					}
				}
			}
			// Integer division truncates the average. Example: x sum 7 over 2 pixels gives 3.
			finalMaxima.add(new Pixel3d(center[0]/center[3], center[1]/center[3], center[2]/center[3], maxima.get(mm).v));
		}
		return finalMaxima;
	}

	/**
	 * Return the neighbors of the given pixel that lie inside the image.
	 * @param p - Pixel to check
	 * @param ii - Image indexer providing the image dimensions
	 * @return - Indices into the NDX, NDY and NDZ offset tables
	 */
	private int[] getNDI(Pixel3d p, ImageIndexer ii)
	{
		return getNDI(p.x, p.y, p.z, ii);
	}

	/**
	 * Return the neighbors of the given position that lie inside the image.
	 * @param x - X coordinate
	 * @param y - Y coordinate
	 * @param z - Z coordinate
	 * @param ii - Image indexer providing the image dimensions
	 * @return - Indices into the NDX, NDY and NDZ offset tables
	 */
	private int[] getNDI(int x, int y, int z, ImageIndexer ii)
	{
		int c_z = 0, c_x = 0, c_y = 0;
		// The slice group is 0 for the first slice, 1 for the last, 2 for a single slice and 3 for
		// interior slices. The table index is group*9 + y*3 + x. Example: an interior pixel of the
		// first slice gives 0+6+2=8.
		if(z==0)
			c_z = z == ii.nSlices-1 ? 2 : 0;
		else c_z = z == ii.nSlices-1 ? 1 : 3;
		c_y = y == 0 ? 0 : y == ii.height-1 ? 1 : 2;
		c_x = x == 0 ? 0 : x == ii.width-1 ? 1 : 2;
		return NDI[c_z*9 + c_y*3 + c_x];
	}

	/**
	 * Get the binary pixels, where foreground and background pixels both need to be 8-bit 0/255.
	 * The slices reference the pixel arrays of the stack directly.
	 * 
	 * @param s - Image stack
	 * @param channel - Channel (0-based)
	 * @param frame - Frame (0-based)
	 * @param ii - Image indexer
	 * @param voxels - Receives one pixel array per slice
	 */
	private void loadBinaryVoxels(ImageStack s, int channel, int frame, ImageIndexer ii, byte[][] voxels)
	{
		// Replaces each entry with the stack's pixel array itself, so later writes to voxels
		// modify the image.
		for(int i=0;i<voxels.length;i++)
			voxels[i] = (byte[])s.getPixels(ii.getSliceIndex(channel, i, frame));
	}

	/**
	 * Set whether the progress bar and status text are shown in ImageJ.
	 *
	 * @param showIJProgress - False if the progress bar and status text should never be shown
	 */
	public void setShowIJProgress(boolean showIJProgress)
	{
		this.showIJProgress = showIJProgress;
	}

	/**
	 * If allowed, show the progress via ImageJ UI elements.
	 * From 0 to total
	 */
	private void showProgress(float current, float total)
	{
		if(!showIJProgress) return;
		IJ.showProgress(current / total);
		// Shows the number of completed volumes, rounded down.
		IJ.showStatus(String.format(PLUGIN_NAME+" %.0f/%.0f", Math.floor(current), total));
	}
	
	/** Simple class to index slices, pixels and channel/slice/frames. */
	public static class ImageIndexer
	{
		private final int width;
		private final int height;
		private final int nChannels;
		private final int nSlices;
		private final int nFrames;
		
		public ImageIndexer(ImagePlus imp)
		{
			width = imp.getWidth();
			height = imp.getHeight();
			nChannels = imp.getNChannels();
			nSlices = imp.getNSlices();
			nFrames = imp.getNFrames();
		}
		
		/**
		 * Translate channel/slice/frame into a 1-based stack index (channel varies fastest, then slice, then frame)
		 * @param channel - Channel/lambda
		 * @param slice - Z-slice
		 * @param frame - Frame/T
		 * @return - Raw slice index
		 */
		public int getSliceIndex(int channel, int slice, int frame)
		{
			// Example with 2 channels and 3 slices: channel 1, slice 2, frame 0 gives 0+4+1+1=6.
			return frame * nChannels * nSlices + slice * nChannels + channel + 1;
		}
		
		/**
		 * Translate an XY position to a 1D index
		 * @param x - X coordinate
		 * @param y - Y coordinate
		 * @return - 1D index (y*w+x)
		 */
		public int getPixelIndex(int x, int y)
		{
			if(y < 0 || y >= height) throw new IndexOutOfBoundsException();
			return y * width + x;
		}
		
		/** @return - Image width (x axis) */
		public int getWidth() { return width; }
		/** @return - Image height (y axis) */
		public int getHeight() { return height; }
		/** @return - Number of channels (lambda/c) */
		public int getNChannels() { return nChannels; }
		/** @return - Number of Z slices */
		public int getNSlices() { return nSlices; }
		/** @return - Number of frames (t) */
		public int getNFrames() { return nFrames; }
	}
	
	/**
	 * 3D pixel class
	 */
	public static class Pixel3d
	{
		public final int x;
		public final int y;
		public final int z;
		public final float v;
		
		public Pixel3d(int x, int y, int z, float v)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.v = v;
		}

		@Override
		public boolean equals(Object o)
		{
			if(o == null) return false;
			if(!(o instanceof Pixel3d)) return false;
			Pixel3d p = (Pixel3d)o;
			// v takes part in equality, and hashCode hashes its bits consistently, so equal pixels
			// hash alike.
			return p.x == x && p.y == y && p.z == z && Float.compare(p.v, v) == 0;
		}

		@Override
		public int hashCode()
		{
			int result = 17;
			result = 31 * result + x;
			result = 31 * result + y;
			result = 31 * result + z;
			result = 31 * result + Float.floatToIntBits(v);
			return result;
		}
		
		@Override
		public String toString()
		{
			return "Pixel3d("+x+","+y+","+z+")="+v;
		}
	}
}
