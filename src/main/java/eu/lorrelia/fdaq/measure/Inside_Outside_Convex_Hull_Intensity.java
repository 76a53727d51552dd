/*
 * Measures how the signal of chosen channels splits between the inside and the outside of a 3D
 * convex hull fitted around a thresholded object. The run method takes the current 8- or 16-bit
 * stack and reads settings from a dialog. It can blur a copy of the image, then picks one
 * automatic threshold from the segmentation channel's histogram summed over all z slices. Boundary
 * voxels of the thresholded object feed a QuickHull3D hull, which can be pushed outward by a
 * dilation distance. The Quantification class then sums intensities and volumes on each side of
 * the hull on the unblurred image, and one results-table row is written per quantified channel.
 */
package eu.lorrelia.fdaq.measure;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.GaussianBlur;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import com.github.quickhull3d.InternalErrorException;
import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

/**
 * Implements QuantificationListener so that Quantification can report progress after each z slice,
 * which is forwarded to the ImageJ progress bar.
 */
public class Inside_Outside_Convex_Hull_Intensity implements PlugIn, QuantificationListener
{
	
	@Override
	public void run( String arg )
	{

		/**
		 * open image
		 */
		ImagePlus imp = IJ.getImage();

		if ( !imp.hasImageStack() )
		{
			IJ.error( "Inside Outside Convex Hull Intensity", "This plugin requires a stack" );
			return;
		}

		if ( imp.getBitDepth() != 8 && imp.getBitDepth() != 16 )
		{
			IJ.error( "Inside Outside Convex Hull Intensity", "This plugin requires a 8-bit or 16-bit image" );
			return;
		}

		Calibration calibration = imp.getCalibration();

		int numberOfChannels = imp.getNChannels();

		/**
		 * define default process parameters
		 */
		int segmentationChannel = 1;
		// By default only the last channel is quantified. When a non-empty argument is passed, the
		// dialog is skipped and these defaults are used unchanged.
		int[] channelsToQuantify = new int[]{numberOfChannels};
		int thresholdMethodIndex = 0;
		double dilationAmount = 3.0;
		double smoothingAmount = 0.;
		boolean showThresholdedImage = false;
		boolean showHull = false;
		boolean faster = false;

		String[] thresholdMethodNames = AutoThresholder.getMethods();

		if( arg.isEmpty() )
		{

			/**
			 * open dialog
			 */
			String[] channelNames = new String[ numberOfChannels ];
			for( int i = 0; i < numberOfChannels; i++ )
				channelNames[ i ] = "Channel #" + ( i + 1 );

			// Lists the single channels first, followed by two extra entries, so the chosen index
			// can be decoded below by comparing it with numberOfChannels.
			String[] quantifyChannelList = new String[ numberOfChannels + 2 ];
			for( int i = 0; i < numberOfChannels; i++ )
				quantifyChannelList[ i ] = "Channel #" + ( i + 1 );
			quantifyChannelList[ numberOfChannels ] = "All but segmentation";
			quantifyChannelList[ numberOfChannels+1 ] = "All";

			GenericDialog gd = new GenericDialog( "Settings" );
			gd.addChoice( "Segmentation channel: ", channelNames, channelNames[ segmentationChannel-1 ] );
			gd.addChoice( "Quantification channel: ", quantifyChannelList, quantifyChannelList[ channelsToQuantify[0]-1 ] );
			gd.addChoice( "Thresholding method: ", thresholdMethodNames, thresholdMethodNames[ thresholdMethodIndex ] );
			gd.addNumericField( "Dilation: ", dilationAmount, 2, 5, calibration.getUnit() );
			gd.addNumericField( "Smoothing: ", smoothingAmount, 2, 5, calibration.getUnit() );
			gd.addCheckbox( "Show_thresholded image", false );
			gd.addCheckbox( "Show_hull", false );
			gd.addCheckbox( "Faster", false );

			gd.showDialog();

			if( gd.wasCanceled() ) return;

			segmentationChannel = gd.getNextChoiceIndex() + 1;
			// Choice numbers are 1-based. With 3 channels, 1 to 3 select one channel, 4 selects
			// all channels except the segmentation channel, and 5 selects all channels.
			int choiseQuantification = gd.getNextChoiceIndex() + 1;
			thresholdMethodIndex = gd.getNextChoiceIndex();
			dilationAmount = gd.getNextNumber();
			smoothingAmount = gd.getNextNumber();
			showThresholdedImage = gd.getNextBoolean();
			showHull = gd.getNextBoolean();
			faster = gd.getNextBoolean();

			if( choiseQuantification <= numberOfChannels )
			{
				channelsToQuantify = new int[]{ choiseQuantification };
			}
			else if( choiseQuantification == numberOfChannels+1 )
			{
				// Copied into a local variable that is never reassigned, because the lambda below
				// needs an effectively final value.
				int segmentationChannelFinal = segmentationChannel;
				channelsToQuantify = IntStream.rangeClosed( 1, numberOfChannels ).filter( c -> c != segmentationChannelFinal ).toArray();
			}
			else
			{
				channelsToQuantify = IntStream.rangeClosed( 1, numberOfChannels ).toArray();
			}

		}


		/**
		 * smooth image if requested
		 */
		ImagePlus smoothedImp = imp;
		// The blur runs on a duplicate, so thresholding and the hull see smoothed data while the
		// quantification further down still reads the user's original pixels.
		if( smoothingAmount > 0 )
		{
			smoothedImp = imp.duplicate();
			smooth( smoothedImp, smoothingAmount );
		}

		/**
		 * get threshold and histogram
		 * warning: it is not a per z-plane threshold but per stack, this may be a source of error
		 */
		IJ.showStatus( "Thresholding..." );
		// Only frame 1 of the segmentation channel contributes to the histogram.
		int[] histogram3D = getHistogram3D( smoothedImp, segmentationChannel );

		// The threshold returned here is a histogram bin index, and it is then compared directly
		// with raw pixel values. A voxel counts as object when its value is greater than or equal
		// to it.
		int threshold = new AutoThresholder().getThreshold( thresholdMethodNames[ thresholdMethodIndex ], histogram3D );

		/**
		 * apply threshold
		 * and get the feature points
		 */
		IJ.showStatus( "Computing convex hull..." );
		// Returns calibrated boundary points. When Faster is set, the next step keeps each point
		// independently with probability 0.1, so roughly a tenth of them reach the hull.
		Point3d[] features = getContours( smoothedImp, segmentationChannel, threshold );

		/**
		 * get convex hull
		 */
		if(faster)
			features = Arrays.stream( features ).filter( point3d -> Math.random() > 0.9).toArray( Point3d[]::new );

		QuickHull3D convexHull;
		try
		{
			// This catch reports any RuntimeException from hull construction, including the one
			// getConvexHull throws after its retries run out, and then aborts the run.
			convexHull = getConvexHull( features, dilationAmount );
		}
		catch ( RuntimeException e )
		{
			IJ.error( e.getMessage() );
			return;
		}

		/**
		 * create thresholded image
		 */
		ImagePlus thresholdedImage = null;
		// Must be built before the smoothed copy is closed below, because it thresholds the same
		// smoothed pixels that produced the hull.
		if( showThresholdedImage )
			thresholdedImage = createThresholdedImage( smoothedImp, segmentationChannel, threshold );

		/**
		 * close smoothened image
		 */
		// Only the smoothed copy is discarded, never the user's image
		if( smoothedImp != imp )
		{
			// Clearing the changes flag keeps ImageJ from asking whether to save the discarded
			// copy.
			smoothedImp.changes = false;
			smoothedImp.close();
		}

		/**
		 * quantify intensities inside and outside the hull
		 */
		IJ.showStatus( "Quantifying intensities..." );
		// Quantification reads the original image, not the smoothed copy. Its hull and voxel
		// coordinates are both in calibrated units.
		Quantification quantification =  new Quantification( imp );
		quantification.addQuantificationListener( this );
		quantification.quantify( channelsToQuantify, convexHull );

		if( thresholdedImage != null )
			thresholdedImage.show();

		if( showHull )
			quantification.getMask().show();

		double[] volumes = quantification.getVolumes();

		// Looking up the table by title reuses a table that is already open, so repeated runs
		// append rows instead of replacing them.
		ResultsTable resultsTable = ResultsTable.getResultsTable( "Inside Outside Convex Hull Intensity" );
		if( resultsTable == null )
			resultsTable = new ResultsTable();

		for ( int c : channelsToQuantify )
		{
			long[] intensities = quantification.getIntensities(c);

			resultsTable.addRow();
			resultsTable.addValue( "Title", imp.getTitle() );
			resultsTable.addValue( "Channel", c );
			resultsTable.addValue( "Intensity Inside", intensities[0] );
			resultsTable.addValue( "Intensity Outside",intensities[1] );
			resultsTable.addValue( "Volume Inside", volumes[0] );
			resultsTable.addValue( "Volume Outside", volumes[1] );
			// The ratio compares mean intensity per unit volume inside and outside. For example,
			// inside 1000 over volume 10 and outside 500 over volume 50 gives 1000·50/(500·10) =
			// 10. It is infinite or NaN when the outside sum or the inside volume is zero.
			resultsTable.addValue( "Ratio", (intensities[0]*volumes[1] / (intensities[1]*volumes[0]) ) );

			resultsTable.show( "Inside Outside Convex Hull Intensity" );
		}
	}

	/**
	 * this method gaussian blur filter an image stack
	 *
	 * @param imp image
	 * @param sigma radius of the gaussian
	 */
	private void smooth( ImagePlus imp, double sigma )
	{
		ImageStack imageStack = imp.getImageStack();
		GaussianBlur blur = new GaussianBlur();
		// Converts the sigma from calibrated units to pixels along x. The blur is 2D, so it acts
		// only within each plane.
		sigma = imp.getCalibration().getRawX( sigma );
		// Every plane of the stack is blurred, across all channels and frames, not only the
		// segmentation channel.
		for( int z = 1; z <= imageStack.size(); z++ )
		{
			ImageProcessor ip = imageStack.getProcessor( z );
			blur.blurGaussian( ip, sigma );
		}
	}

	/**
	 * Returns the histogram of a image stack
	 *
	 * @param imp Input image
	 * @return histogram
	 */
	private int[] getHistogram3D( ImagePlus imp, int channel )
	{
		int nSlices = imp.getNSlices();
		ImageStack imageStack = imp.getImageStack();

		int[] finalHistogram = null;
		for ( int z = 1 ; z <= nSlices ; z++)
		{
			// Maps channel and z to the stack position, always at frame 1.
			ImageProcessor imageProcessor = imageStack.getProcessor( imp.getStackIndex( channel, z, 1 ) );
			int[] currentHistogram = imageProcessor.getHistogram();

			// The first slice's histogram array becomes the accumulator, and the later slices are
			// added into it bin by bin.
			if ( finalHistogram == null )
				finalHistogram = currentHistogram;
			else
				for( int i = 0; i < finalHistogram.length; i++ )
					finalHistogram[i] += currentHistogram[i];
		}

		return finalHistogram;
	}

	/**
	 * this method segment the objects inside the stack
	 *
	 * @param imp image
	 * @param threshold
	 * @return feature points
	 */
	private Point3d[] getContours( ImagePlus imp, int channel, int threshold )
	{
		List<Point3d> features = new ArrayList<>();
		Calibration calibration = imp.getCalibration();

		// Pixel sizes turn voxel indices into calibrated positions, so the hull, the dilation and
		// Quantification's voxel tests share one coordinate space.
		double px = calibration.getX( 1.0 );
		double py = calibration.getY( 1.0 );
		double pz = calibration.getZ( 1.0 );

		boolean imageIs8bit = imp.getBitDepth() == 8;
		int width = imp.getWidth();
		int height = imp.getHeight();
		int depth = imp.getNSlices();

		ImageStack imageStack = imp.getImageStack();

		for( int z = 1; z <= depth; z++ )
		{
			ImageProcessor currentSlice = imageStack.getProcessor( imp.getStackIndex( channel, z, 1 ) );
			Object currentSlicePixels = currentSlice.getPixels();

			Object previousSlicePixels = null;
			if( z > 1 ) previousSlicePixels = imageStack.getProcessor( imp.getStackIndex( channel, z - 1, 1 ) ).getPixels();

			Object nextSlicePixels = null;
			if( z < depth ) nextSlicePixels = imageStack.getProcessor( imp.getStackIndex( channel, z + 1, 1 ) ).getPixels();

			// The loop walks the plane row by row. With width 512, index 1030 gives x = 6 and y =
			// 2.
			for( int index = 0; index < width * height; index++ )
			{
				int x = index % width;
				int y = ( index - x ) / width;

				boolean currentIsBackground;
				boolean[] neighborIsObject = new boolean[6];

				/**
				 * test current pixel background
				 */
				if( imageIs8bit )
				{
					byte currentValue = ( (byte[]) currentSlicePixels )[ index ];
					currentIsBackground = ( currentValue & 0xff ) < threshold;
					if( currentIsBackground ) continue;

					// Neighbors outside the image count as background, so object voxels touching
					// the image border have fewer object neighbors and are more likely to be kept.
					neighborIsObject[ 0 ] = ( x == 0 ) ? false : ( ( ( byte[] ) currentSlicePixels )[ index - 1 ] & 0xff ) >= threshold;
					neighborIsObject[ 1 ] = ( x == width - 1 ) ? false : ( ( ( byte[] ) currentSlicePixels )[ index + 1 ] & 0xff ) >= threshold;
					neighborIsObject[ 2 ] = ( y == 0 ) ? false : ( ( ( byte[] ) currentSlicePixels )[ index - width ] & 0xff ) >= threshold;
					neighborIsObject[ 3 ] = ( y == height - 1) ? false : ( ( ( byte[] ) currentSlicePixels )[ index + width ] & 0xff ) >= threshold;
					neighborIsObject[ 4 ] = ( z == 1 ) ? false : ( ( ( byte[] ) previousSlicePixels )[ index ] & 0xff ) >= threshold;
					neighborIsObject[ 5 ] = ( z == depth ) ? false : ( ( ( byte[] ) nextSlicePixels )[ index ] & 0xff ) >= threshold;
				}
				else
				{
					short currentValue = ( (short[]) currentSlicePixels )[ index ];
					currentIsBackground = ( currentValue & 0xffff ) < threshold;
					if( currentIsBackground ) continue;

					neighborIsObject[ 0 ] = ( x == 0 ) ? false : ( ( ( short[] ) currentSlicePixels )[ index - 1 ] & 0xffff ) >= threshold;
					neighborIsObject[ 1 ] = ( x == width - 1) ? false : ( ( ( short[] ) currentSlicePixels )[ index + 1 ] & 0xffff ) >= threshold;
					neighborIsObject[ 2 ] = ( y == 0 ) ? false : ( ( ( short[] ) currentSlicePixels )[ index - width ] & 0xffff ) >= threshold;
					neighborIsObject[ 3 ] = ( y == height - 1 ) ? false : ( ( ( short[] ) currentSlicePixels )[ index + width ] & 0xffff ) >= threshold;
					neighborIsObject[ 4 ] = ( z == 1 ) ? false : ( ( ( short[] ) previousSlicePixels )[ index ] & 0xffff ) >= threshold;
					neighborIsObject[ 5 ] = ( z == depth ) ? false : ( ( ( short[] ) nextSlicePixels )[ index ] & 0xffff ) >= threshold;
				}

				// The count covers the six face neighbors. For a solid box, an interior voxel
				// counts 6, a face voxel 5 and an edge voxel 4, so only the corner voxels (3) are
				// kept.
				byte count = 0;
				for ( boolean isObject : neighborIsObject ) count += isObject ? 1 : 0;

				// The current pixel is kept as a contour point if fewer than four neighbors are above the threshold
				boolean isFeaturePoint = count < 4;

				if( isFeaturePoint )
				{
					// The z position uses the 1-based slice number, matching Quantification's
					// zSlice * voxelDepth. The x and y positions are 0-based.
					features.add( new Point3d( x * px, y * py, z * pz ) );
				}

			}

			IJ.showProgress( z, depth );

		}

		return features.toArray( Point3d[]::new );
	}

	/**
	 * converts feature points into convex hull
	 *
	 * @param points Point3d
	 * @param dilation for dilating the objects
	 * @return a quickhull3D object containing a mesh of the convex hull
	 */
	private QuickHull3D getConvexHull( Point3d[] points, double dilation )
	{
		QuickHull3D convexHull = null;

		int safeCount = 0;
		// Allows at most 9 construction attempts. The post-increment means the body runs with
		// safeCount set to 1 through 9.
		while ( safeCount++ < 9 )
		{
			try
			{
				convexHull = new QuickHull3D( points );
				break;
			}
			catch ( InternalErrorException e )
			{
				int initialCount = points.length;
				// Each failure keeps each point with probability 0.75. Reassigning points matters
				// because the vertex indices used for dilation refer to the array that finally
				// built the hull.
				points = Arrays.stream( points ).filter( point3d -> Math.random() > 0.25 ).toArray( Point3d[]::new );
				IJ.log( "QuickHull3D Internal error: " + e.getMessage() );
				IJ.log( "Randomly removing 25% of the points." );
				IJ.log( "Reducing from " + initialCount + " to " + points.length + " points." );

			}
		}
		if ( convexHull == null )
			throw new RuntimeException( "Unable to compute convex hull from features" );

		// Triangulation splits the hull faces into triangles, which the normal sum below and
		// Quantification's triangles rely on, since both read only three vertex indices per face.
		convexHull.triangulate();

		// A dilation of 0 skips the normal computation and returns the triangulated hull as it is.
		if( dilation == 0 )
			return convexHull;

		// Dilate by moving every hull vertex along its normal
		int[] hullPointIndex = convexHull.getVertexPointIndices();
		// Face entries are hull-vertex indices, and hullPointIndex maps each of them back to a
		// position in points.
		int[][] faceIndices = convexHull.getFaces();
		// Calculate normals of individual points by summing the normals of all adjacent facets
		double[][] hullNormals = new double[ convexHull.getNumVertices() ][ 3 ];
		for( int[] face : faceIndices )
		{
			double[] faceNormal = BasicMath.getNormal(
					new double[]{ points[ hullPointIndex[ face[0] ] ].x, points[ hullPointIndex[ face[0] ] ].y, points[ hullPointIndex[ face[0] ] ].z },
					new double[]{ points[ hullPointIndex[ face[1] ] ].x, points[ hullPointIndex[ face[1] ] ].y, points[ hullPointIndex[ face[1] ] ].z },
					new double[]{ points[ hullPointIndex[ face[2] ] ].x, points[ hullPointIndex[ face[2] ] ].y, points[ hullPointIndex[ face[2] ] ].z } );
			for( int i = 0; i < 3; i++ )
			{
				hullNormals[ face[0] ][ i ] += faceNormal[i];
				hullNormals[ face[1] ][ i ] += faceNormal[i];
				hullNormals[ face[2] ][ i ] += faceNormal[i];
			}
		}

		// Normalize the normal vector and get new points
		Point3d[] dilatedFeatures = new Point3d[ convexHull.getNumVertices() ];
		for( int i = 0; i < convexHull.getNumVertices(); i++ )
		{
			// Each vertex moves by the dilation distance in calibrated units along its normalized
			// summed normal, so a dilation of 3.0 in µm shifts every vertex 3 µm.
			hullNormals[ i ] = BasicMath.normalizeVector( hullNormals[ i ] );
			dilatedFeatures[ i ] = new Point3d(
					points[ hullPointIndex[ i ] ].x + dilation * hullNormals[i][0],
					points[ hullPointIndex[ i ] ].y + dilation * hullNormals[i][1],
					points[ hullPointIndex[ i ] ].z + dilation * hullNormals[i][2] );
		}

		// Rebuilds the hull from the moved vertices and triangulates it again, so the result has
		// the same form as the hull returned without dilation.
		QuickHull3D dilatedConvexHull = new QuickHull3D( dilatedFeatures );
		dilatedConvexHull.triangulate();
		return dilatedConvexHull;
	}

	/**
	 * creates a mask of the thresholded objects
	 * @param imp
	 * @param threshold
	 */
	private ImagePlus createThresholdedImage( ImagePlus imp, int channel, int threshold )
	{
		// Creates an 8-bit output with one slice per z. Object voxels are set to 255 and others to
		// 0, using the same rule of value ≥ threshold as getContours.
		ImagePlus thresholdedImage = IJ.createImage( "Thresholded_" + imp.getTitle(), imp.getWidth(), imp.getHeight(), imp.getNSlices(), 8 );
		thresholdedImage.setCalibration( imp.getCalibration() );

		ImageStack imageStack = imp.getImageStack();
		ImageStack thresholdedImageStack = thresholdedImage.getImageStack();

		for (int z = 1; z <= thresholdedImage.getNSlices(); z++)
		{
			ImageProcessor currentSlice = imageStack.getProcessor( imp.getStackIndex( channel, z, 1 ) );
			byte[] currentSlicePixels = (byte[]) thresholdedImageStack.getProcessor( z ).getPixels();

			// The source's bit depth decides whether its pixels are read as bytes or shorts.
			// Masking with 0xff or 0xffff reads them as unsigned values.
			if( imp.getBitDepth() == 8 )
			{
				byte[] slicePixelsOriginal = ( (byte[]) currentSlice.getPixels() );
				for ( int p = 0; p < slicePixelsOriginal.length; p++ )
					currentSlicePixels[ p ] = (byte)( (slicePixelsOriginal[ p ] & 0xff) >= threshold ? 0xff : 0x00 );
			}
			else
			{
				short[] slicePixelsOriginal = ( (short[]) currentSlice.getPixels() );
				for ( int p = 0; p < slicePixelsOriginal.length; p++ )
					currentSlicePixels[ p ] = (byte)( (slicePixelsOriginal[ p ] & 0xffff) >= threshold ? 0xff : 0x00 );
			}

		}
		return thresholdedImage;
	}

	@Override
	public void quantificationInProgress( int processed, int total )
	{
		// Called once per z slice by Quantification, with the 1-based slice number and the slice
		// count.
		IJ.showProgress( processed, total );
	}

}
