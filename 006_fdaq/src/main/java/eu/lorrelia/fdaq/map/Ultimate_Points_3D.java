package eu.lorrelia.fdaq.map;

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
 * 3D ultimate points
 */
public class Ultimate_Points_3D implements PlugIn {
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

	/** Offset indices */
	private static final int[] NDZ = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
			1, 1, 1, 1, 1 };
	private static final int[] NDY = new int[] { -1, -1, -1, 0, 0, 0, 1, 1, 1, -1, -1, -1, 0, 0, 1, 1, 1, -1, -1, -1, 0,
			0, 0, 1, 1, 1 };
	private static final int[] NDX = new int[] { -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 1, -1, 0, 1, -1, 0, 1, -1,
			0, 1, -1, 0, 1 };

	private static final int[] NDI3D = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25 };
	private static final int[] NDI3D_POS = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
			25 };
	private static final int[] NDI3D_NEG = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	private static final int[] NDI2D = new int[] { 9, 10, 11, 12, 13, 14, 15, 16 };

	private static final float BIG_VALUE = 1e10f;
	private static final float PLATEAU_TOLERANCE = .75f;

	private boolean allChannels = false;
	private boolean allFrames = false;
	private boolean showIJProgress = true;

	@Override
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();

		if (imp.getBitDepth() != 8 || !((ByteProcessor) imp.getProcessor()).isBinary()) {
			IJ.error(ERROR_NOT_BINARY);
			return;
		}

		ImageStack stack = imp.getImageStack();
		ImageIndexer i = new ImageIndexer(imp);
		int nWidth = imp.getWidth();
		int nHeight = imp.getHeight();
		int nChannels = imp.getNChannels();
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();

		// dialog for channel/frame ultimate points calculation
		if (nChannels > 1 || nFrames > 1) {
			GenericDialogPlus gdp = new GenericDialogPlus(PLUGIN_NAME + "...");
			if (nChannels > 1) {
				gdp.addCheckbox(LABEL_PROCESS_CHANNELS, allChannels);
			}
			if (nFrames > 1) {
				gdp.addCheckbox(LABEL_PROCESS_FRAMES, allFrames);
			}
			gdp.showDialog();
			if (gdp.wasCanceled()) {
				return;
			}
			if (nChannels > 1) {
				allChannels = gdp.getNextBoolean();
			}
			if (nFrames > 1) {
				allFrames = gdp.getNextBoolean();
			}
		}

		ResultsTable rst = new ResultsTable();
		boolean c = nChannels > 1;
		boolean z = nSlices > 1;
		boolean t = nFrames > 1;

		int cStart = c && allChannels ? 0 : imp.getC() - 1;
		int cEnd = c && allChannels ? nChannels : imp.getC();
		int tStart = t && allFrames ? 0 : imp.getT() - 1;
		int tEnd = t && allFrames ? nFrames : imp.getT();

		float progress = 0;
		float total = (tEnd - tStart) * (cEnd - cStart);

		byte[][] binaryVoxels = new byte[nSlices][nWidth * nHeight];
		int countTotal = 0;
		byte displayMin = Byte.MAX_VALUE;
		byte displayMax = 0;

		for (int iFrame = tStart; iFrame < tEnd; iFrame++) {
			for (int iChannel = cStart; iChannel < cEnd; iChannel++) {
				showProgress(progress, total); // show initial progress
				float[][] euclideanDistanceMap = new float[nSlices][nWidth * nHeight];
				this.loadBinaryVoxels(stack, iChannel, iFrame, i, binaryVoxels);
				this.getEuclideanDistanceMap(binaryVoxels, i, euclideanDistanceMap);
				showProgress(progress + .79f, total);

				List<Pixel3d> localMaxima = this.findLocalMaxima(euclideanDistanceMap, i);
				showProgress(progress + .83f, total);
				List<Pixel3d> ultimatePoints = this.identifyMaxima(localMaxima, i, PLATEAU_TOLERANCE,
						euclideanDistanceMap);
				ultimatePoints.sort((o1, o2) -> -Float.compare(o1.v, o2.v));

				// draw ultimate points
				for (int u = 0; u < binaryVoxels.length; u++) {
					Arrays.fill(binaryVoxels[u], (byte) 0);
				}
				for (Pixel3d p : ultimatePoints) {
					rst.addRow();
					rst.addValue(COLUMN_X, p.x);
					rst.addValue(COLUMN_Y, p.y);
					if (c) {
						rst.addValue(COLUMN_C, iChannel);
					}
					if (z) {
						rst.addValue(COLUMN_Z, p.z);
					}
					if (t) {
						rst.addValue(COLUMN_T, iFrame);
					}
					rst.addValue(COLUMN_V, p.v);
					binaryVoxels[p.z][i.getPixelIndex(p.x, p.y)] = (byte) Math.min(255, Math.ceil(p.v));
					displayMin = (byte) Math.min(displayMin, binaryVoxels[p.z][i.getPixelIndex(p.x, p.y)]);
					displayMax = (byte) Math.max(displayMax, binaryVoxels[p.z][i.getPixelIndex(p.x, p.y)]);
					countTotal++;
				}
				progress++;
			} // loop over channels
		} // loop over frames

		showProgress(total, total); // clear progress

		if (countTotal > 0) {
			rst.show("Results");
			imp.changes = true;
			imp.setDisplayRange(displayMin, displayMax, 7);
			imp.updateAndDraw();
		} else if (!IJ.isMacro()) {
			IJ.error("No ultimate points found.");
		}

	} // run

	/**
	 * Calculate Euclidean distance map. Distances are in pixels.
	 */
	public void getEuclideanDistanceMap(byte[][] binaryVoxels, ImageIndexer i, float[][] euclideanDistanceMap) {

		int background = 0;
		int nSlices = i.getNSlices();
		int nWidth = i.getWidth();
		int nHeight = i.getHeight();

		// threshold binary image: foreground -> BIGVALUE, background -> 0
		for (int z = 0; z < nSlices; z++) {
			for (int xy = 0; xy < nWidth * nHeight; xy++) {
				euclideanDistanceMap[z][xy] = binaryVoxels[z][xy] == background ? 0 : BIG_VALUE;
			}
		}

		// distance map
		float[][] g = new float[2][Math.max(nWidth, Math.max(nHeight, nSlices))];

		// phase 1
		for (int z = 0; z < nSlices; z++) {
			// compute 1D euclidean distance along rows
			for (int y = 0; y < nHeight; y++) {
				for (int x = 0; x < nWidth; x++) {
					g[0][x] = euclideanDistanceMap[z][i.getPixelIndex(x, y)];
				}
				getSquaredEuclideanDistance1d(g, nWidth);
				for (int x = 0; x < nWidth; x++) {
					euclideanDistanceMap[z][i.getPixelIndex(x, y)] = g[1][x];
				}
			}
			// compute 1D euclidean distance along columns
			for (int x = 0; x < nWidth; x++) {
				for (int y = 0; y < nHeight; y++) {
					g[0][y] = euclideanDistanceMap[z][i.getPixelIndex(x, y)];
				}
				getSquaredEuclideanDistance1d(g, nHeight);
				for (int y = 0; y < nHeight; y++) {
					euclideanDistanceMap[z][i.getPixelIndex(x, y)] = g[1][y];
				}
			}
		}

		// phase 2
		if (nSlices > 2) {
			for (int x = 0; x < nWidth; x++) {
				for (int y = 0; y < nHeight; y++) {
					int xy = i.getPixelIndex(x, y);
					for (int z = 0; z < nSlices; z++) {
						g[0][z] = euclideanDistanceMap[z][xy];
					}
					getSquaredEuclideanDistance1d(g, nSlices);
					for (int z = 0; z < nSlices; z++) {
						euclideanDistanceMap[z][xy] = g[1][z];
					}
				}
			}
		}

		// square root
		for (int z = 0; z < euclideanDistanceMap.length; z++) {
			for (int xy = 0; xy < euclideanDistanceMap[z].length; xy++) {
				euclideanDistanceMap[z][xy] = (float) Math.sqrt(euclideanDistanceMap[z][xy]);
			}
		}

	}

	/**
	 * Calculate Squared Euclidean Distance 1D using the lower envelope of
	 * parabolas.
	 * 
	 * g[0] holds the input values, g[1] receives the squared distances.
	 */
	public static void getSquaredEuclideanDistance1d(float[][] g, int n) {

		int k = 0; // k = index of the rightmost parabola in the lower envelope
		int[] s = new int[n]; // locations of parabolas in the lower envelope
		s[k] = 0;
		float[] t = new float[n + 1]; // locations of boundaries between parabolas
		t[0] = Float.NEGATIVE_INFINITY;
		t[1] = Float.POSITIVE_INFINITY;
		// g[0][current] = f(x=current)

		// construction of the lower envelope:
		for (int q = 1; q < n; q++) {
			float fq = g[0][q];
			// scan the lower envelope from right to left to find where fq belongs
			while (true) {
				int p = s[k];
				float intersection = ((p * p) - (q * q) + g[0][p] - fq) / (2 * (p - q));
				if (intersection > t[k]) {
					// f forms the lower envelope to the right of the intersection
					k++;
					s[k] = q;
					t[k] = intersection;
					t[k + 1] = Float.POSITIVE_INFINITY;
					break;
				}
				// search more to the left
				k--;
			}
		}

		k = 0;
		for (int q = 0; q < n; q++) {
			// locate the lower envelope of the parabolas
			while (t[k + 1] < q) {
				k++;
			}
			float d = (q - s[k]);
			g[1][q] = d * d + g[0][s[k]];
		}

	}

	/** Identify local maxima in euclideanDistanceMap. */
	public List<Pixel3d> findLocalMaxima(float[][] euclideanDistanceMap, ImageIndexer i) {

		List<Pixel3d> localMaxima = new ArrayList<Pixel3d>();

		int nSlices = i.getNSlices();
		int nWidth = i.getWidth();
		int nHeight = i.getHeight();

		for (int z = 0; z < nSlices; z++) {
			// edge of the stack
			int[] nI3D = NDI3D;
			if (z == 0) {
				nI3D = nSlices == 1 ? NDI2D : NDI3D_POS;
			} else if (z == nSlices - 1) {
				nI3D = NDI3D_NEG;
			}
			for (int x = 1; x < nWidth - 1; x++) {
				for (int y = 1; y < nHeight - 1; y++) {
					int xy = i.getPixelIndex(x, y);
					float e = euclideanDistanceMap[z][xy];
					if (e == 0) {
						continue; // background
					}
					boolean max = true;
					for (int dI = 0; dI < nI3D.length; dI++) {
						int dz = NDZ[nI3D[dI]];
						int dx = NDX[nI3D[dI]];
						int dy = NDY[nI3D[dI]];
						if (euclideanDistanceMap[z + dz][i.getPixelIndex(x + dx, y + dy)] > e) {
							max = false;
							break;
						}
					}
					if (max) {
						localMaxima.add(new Pixel3d(x, y, z, e));
					}
				}
			}
		}

		return localMaxima;
	}

	/**
	 * Decide which local maxima are ultimate points: touching plateaus are
	 * identified as a plateau-ultimate point at the average position.
	 */
	public List<Pixel3d> identifyMaxima(List<Pixel3d> localMaxima, ImageIndexer i, float tolerance,
			float[][] euclideanDistanceMap) {

		// sort in descending order
		localMaxima.sort((o1, o2) -> -Float.compare(o1.v, o2.v));

		HashSet<Pixel3d> visited = new HashSet<Pixel3d>(); // flooded
		List<Pixel3d> ultimatePoints = new ArrayList<Pixel3d>();

		for (Pixel3d localMax : localMaxima) {

			// skip if already flooded from a higher maximum
			if (visited.contains(localMax)) {
				continue;
			}

			Queue<Pixel3d> queue = new LinkedList<Pixel3d>();
			int[] coords_count = new int[] { localMax.x, localMax.y, localMax.z, 1 };

			// flood the "underwater" surface based on a simplified watershed algorithm:
			// neighbors within tolerance are flooded, neighbors of equal value are
			// averaged into the ultimate point position

			visited.add(localMax);
			queue.add(localMax);
			Pixel3d neighborhood;

			while ((neighborhood = queue.poll()) != null) {

				int[] nI3D = NDI3D;
				if (neighborhood.z == 0) {
					nI3D = i.nSlices == 1 ? NDI2D : NDI3D_POS;
				} else if (neighborhood.z == i.nSlices - 1) {
					nI3D = NDI3D_NEG;
				}

				for (int n = 0; n < nI3D.length; n++) {

					int x = neighborhood.x + NDX[nI3D[n]];
					int y = neighborhood.y + NDY[nI3D[n]];
					int z = neighborhood.z + NDZ[nI3D[n]];

					float v = euclideanDistanceMap[z][i.getPixelIndex(x, y)];
					Pixel3d neighbor = new Pixel3d(x, y, z, v);
					if (v <= 0) {
						continue; // background
					} else if (visited.contains(neighbor)) {
						continue; // visited
					}

					// add plateau to visited
					visited.add(neighbor);

					if (v + tolerance >= neighborhood.v) {
						// add to ultimate point coordsum
						if (v == neighborhood.v) {
							coords_count[0] += neighbor.x;
							coords_count[1] += neighbor.y;
							coords_count[2] += neighbor.z;
							coords_count[3]++;
						}
						queue.add(neighbor);
					}

				} // loop neighborhood

			} // poll queue

			// add ultimate point to list
			ultimatePoints
					.add(new Pixel3d(coords_count[0] / coords_count[3], coords_count[1] / coords_count[3],
							coords_count[2] / coords_count[3], localMax.v));
		} // loop local maxima

		return ultimatePoints;
	}

	/** Load binary pixels. */
	private void loadBinaryVoxels(ImageStack stack, int iChannel, int iFrame, ImageIndexer i, byte[][] binaryVoxels) {
		for (int z = 0, nSlices = binaryVoxels.length; z < nSlices; z++) {
			binaryVoxels[z] = (byte[]) stack.getPixels(i.getSliceIndex(iChannel, z, iFrame));
		}
	}

	/** Enable or disable progress in ImageJ progress bar */
	public void setShowIJProgress(boolean showProgress) {
		this.showIJProgress = showProgress;
	}

	/** Show progress in ImageJ progress bar */
	private void showProgress(float progress, float total) {
		if (!showIJProgress) {
			return;
		}
		IJ.showProgress(progress / total);
		IJ.showStatus(String.format("%s %.0f/%.0f", PLUGIN_NAME, Math.floor(progress), total));
	}

	/**
	 * 4D image indexing. Assumes a hyperstack where frame is most outer loop and
	 * channel is most inner loop.
	 * 
	 * iSlice = iFrame * (nChannels * nSlices) + iZ * nChannels + iChannel + 1
	 *
	 */
	public static class ImageIndexer {
		private final int width;
		private final int height;
		private final int nChannels;
		private final int nSlices;
		private final int nFrames;

		public ImageIndexer(ImagePlus imp) {
			this.width = imp.getWidth();
			this.height = imp.getHeight();
			this.nChannels = imp.getNChannels();
			this.nSlices = imp.getNSlices();
			this.nFrames = imp.getNFrames();
		}

		public int getSliceIndex(int iChannel, int iZ, int iFrame) {
			return iFrame * nChannels * nSlices + iZ * nChannels + iChannel + 1;
		}

		/** Get pixel index of XY slice */
		public int getPixelIndex(int x, int y) {
			if (y < 0 || y >= this.height) {
				throw new IndexOutOfBoundsException();
			}
			return y * this.width + x;
		}

		public int getWidth() {
			return this.width;
		}

		public int getHeight() {
			return this.height;
		}

		public int getNChannels() {
			return this.nChannels;
		}

		public int getNSlices() {
			return this.nSlices;
		}

		public int getNFrames() {
			return this.nFrames;
		}
	}

	/**
	 * 3D pixel class
	 *
	 */
	public static class Pixel3d {

		public final int x;
		public final int y;
		public final int z;
		public final float v;

		public Pixel3d(int x, int y, int z, float v) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.v = v;
		}

		@Override
		public boolean equals(Object p) {
			if (p == null)
				return false;
			if (!(p instanceof Pixel3d))
				return false;
			return p.hashCode() == this.hashCode();
		}

		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + x;
			result = 31 * result + y;
			result = 31 * result + z;
			result = 31 * result + Float.floatToIntBits(v);
			return result;
		}
	}
}
