package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.imagejext.FutureIJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;
import ij.measure.Calibration;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;

/**
 * This plug-in filter applies a Difference of Gaussians filter to the current
 * image or stack. The two Gaussian filters use a sigma equal to the object
 * size divided by (1 + 2^0.5), and 2^0.5 times that value respectively. In 3D,
 * the same is done along Z after filtering each slice in XY.
 * 
 * Pixels with positive difference are kept, others are reset to 0
 */
public class Difference_of_Gaussians implements
		ExtendedPlugInFilter,
		DialogListener
{
	private static final double DEFAULT_PARAM_OBJECT_SIZE = 1.0;
	private static final boolean DEFAULT_PARAM_DO_3D = true;
	private static final boolean DEFAULT_PARAM_PROCESS_SLICES = true;
	private static final boolean DEFAULT_PARAM_PROCESS_TIME = true;
	/**
	 * FINAL_PROCESSING makes ImageJ call setup again with "final" once the per-slice passes are
	 * done, and the full result image is built in that call.
	 */
	private static final int FLAGS = DOES_8G | DOES_8C | DOES_16 | DOES_32 | FINAL_PROCESSING;
	/** Accuracy of the Gaussian blur kernels */
	private static final double ACCURACY = .0001;
	
	private double   size = DEFAULT_PARAM_OBJECT_SIZE;
	private boolean do3d  = DEFAULT_PARAM_DO_3D;
	private boolean doSlices = DEFAULT_PARAM_PROCESS_SLICES;
	private boolean doTime   = DEFAULT_PARAM_PROCESS_TIME;
	
	private boolean hasSlices  = false;
	private boolean hasTime    = false;
	private boolean noProgress = false;
	private boolean previewing = true;
	
	private Calibration calibration = null;
	
	private double [] displayRange = new double[2];
	private ImagePlus reference = null;
	
	
	@Override
	public int setup( String arg, ImagePlus imp )
	{
		if ( arg == "final")
		{
			run( imp );
			return DONE;
		}
		
		// Get reference image and save the initial state.
		this.displayRange[0] = imp.getDisplayRangeMin();
		// The range is saved so that dialogItemChanged can restore it after a preview has rescaled
		// the display.
		this.displayRange[1] = imp.getDisplayRangeMax();
		this.reference = imp;
		
		return FLAGS;
	}
	
	@Override
	public int showDialog( ImagePlus imp, String command,
			PlugInFilterRunner pfr )
	{
		calibration = imp.getCalibration();
		
		String title = command;
		if ( !command.endsWith("...") )
			title += "...";
		
		GenericDialog gd = new NonBlockingGenericDialog( title );
		gd.addNumericField( "Object_size:", DEFAULT_PARAM_OBJECT_SIZE, 3, 6,
				imp.getCalibration().getUnit() );
		
		// Optional fields
		hasSlices = imp.getNSlices() > 1;
		hasTime   = imp.getNFrames() > 1;
		if ( hasSlices )
		{
			gd.addCheckbox( "Do_3D", DEFAULT_PARAM_DO_3D );
			gd.addCheckbox( "Process_slices", DEFAULT_PARAM_PROCESS_SLICES );
		}
		if ( hasTime )
		{
			gd.addCheckbox( "Process_time", DEFAULT_PARAM_PROCESS_TIME );
		}
		
		gd.addPreviewCheckbox( pfr );
		gd.addMessage( "Note: preview is done in 2D" );
		
		gd.addDialogListener( this );
		gd.showDialog();
		
		if ( gd.wasCanceled() )
			return DONE;
		
		previewing = false;
		return FLAGS;
	}

	@Override
	public boolean dialogItemChanged( GenericDialog gd, AWTEvent e )
	{
		size      = gd.getNextNumber();
		// Values must be read in the order the fields were added; checkboxes that were never added
		// are not read, and their options are forced to false.
		do3d      = hasSlices ? gd.getNextBoolean() : false;
		doSlices  = hasSlices ? gd.getNextBoolean() : false;
		doTime    = hasTime   ? gd.getNextBoolean() : false;
		
		// Check and update
		if ( gd.invalidNumber() || size <= 0 )
			return false;
		
		// Status has been modified
		if ( reference != null )
			reference.setDisplayRange( displayRange[0], displayRange[1] );
		
		return true;
	}

	@Override
	public void run( ImageProcessor ip )
	{
		// After the dialog is accepted, previewing is false, so the runner's per-slice passes
		// leave the source untouched and all work happens in the final call.
		if ( ! previewing )
			return;
		
		double localSize;
		synchronized ( this )
		{
			localSize = size;
		}
		
		// If another thread has modified the parameters, we skip our work.
		if ( Thread.currentThread().isInterrupted() )
			return;
		
		// Process and update.
		FloatProcessor dog = dog(
				ip,
				calibration.getRawX( localSize ),
				calibration.getRawY( localSize )
		);
		// The preview writes the DoG into the processor being previewed.
		ip.setFloatArray( dog.getFloatArray() );
		ip.setMinAndMax(
				dog.getMin(),
				dog.getMax()
		);
		
	}

	public void run( ImagePlus imp )
	{
		// Initialise new image.
		ImagePlus result = IJ.createHyperStack(
				FutureIJ.getUniqueName("DoG_"+imp.getTitle(), false),
				// Spatial coordinates.
				imp.getWidth(),
				imp.getHeight(),
				// Non-spatial coordinates.
				imp.getNChannels(),
				doSlices ? imp.getNSlices() : 1,
				doTime   ? imp.getNFrames() : 1,
				32
		);
		FutureIJ.copyMetadata( imp, result );
		
		ImageStack stack = imp.getImageStack();
		ImageStack resultStack = result.getImageStack();
		
		// Determine the size of the object to process.
		double sigmaX = calibration.getRawX( size );
		double sigmaY = calibration.getRawY( size );
		// getRawZ uses the voxel depth, so anisotropic stacks get a different Z sigma: a 2 µm
		// object with 0.5 µm pixels and 2 µm slices gives 4 px in XY and 1 px in Z.
		double sigmaZ = calibration.getRawZ( size );
		
		// Determine the range of frames and slices to process.
		int frameBornInf = doTime       ? 0 : imp.getT()-1;
		int frameBornSup = doTime       ? imp.getNFrames() : imp.getT();
		int sliceBornInf = doSlices     ? 0 : imp.getZ()-1;
		int sliceBornSup = doSlices     ? imp.getNSlices() : imp.getZ();
		int fullSliceNum = imp.getNSlices();
		
		int nChannels = imp.getNChannels();
		
		// Find range of minimum and maximum values.
		double rangeMin = Double.POSITIVE_INFINITY;
		double rangeMax = Double.NEGATIVE_INFINITY;
		
		// Run.
		for ( int ii = 0; ii < nChannels; ++ii )
		{
			for ( int tt = frameBornInf; tt < frameBornSup; ++tt )
			{
				// Progress
				int count = ii * (frameBornSup - frameBornInf)
						+ (tt - frameBornInf);
				// The count runs over channels × frames; with 2 channels and 3 frames, channel 1
				// at its second frame shows "5/6".
				int total = nChannels * (frameBornSup - frameBornInf);
				showProgress( count*1.0 / total,
						"Difference of Gaussians: "
						+ (count + 1) + "/" + total );
				
				// Filter and update slices.
				if ( do3d )
				{
					// Retrieve filtering target.
					ImageProcessor [] targets =
							new ImageProcessor [ fullSliceNum ];
					// All slices of the frame are loaded even when only the current slice is
					// output, because the Z blur mixes in neighbouring slices.
					for ( int zz = 0; zz < fullSliceNum; ++zz )
					{
						targets[zz] = stack.getProcessor(
								imp.getStackIndex( ii+1, zz+1, tt+1 ) );
					}
					
					// Do the filter.
					FloatProcessor[] gauss = dog(
							targets,
							sigmaX, sigmaY, sigmaZ,
							doSlices ? -1 : imp.getZ()-1
					);
					
					// Update the slices
					for ( int zz = sliceBornInf; zz < sliceBornSup; ++zz )
					{
						// Subtracting the lower bounds maps the processed range onto result
						// indices starting at 1.
						int mappedStackIndex = result.getStackIndex(
								ii+1, zz + 1 - sliceBornInf, tt + 1 - frameBornInf );
						resultStack.setProcessor( gauss[zz], mappedStackIndex );
						rangeMin = Math.min( rangeMin, gauss[zz].getMin() );
						rangeMax = Math.max( rangeMax, gauss[zz].getMax() );
					}
				}
				else
				{
					// Do the filter on 2D.
					for ( int zz = sliceBornInf; zz < sliceBornSup; ++zz )
					{
						int stackIndex = imp.getStackIndex( ii+1, zz+1, tt+1 );
						int mappedStackIndex = result.getStackIndex(
								ii+1, zz + 1 - sliceBornInf, tt + 1 - frameBornInf );
						
						FloatProcessor gauss = dog(
								stack.getProcessor( stackIndex ),
								sigmaX, sigmaY
						);
						resultStack.setProcessor( gauss, mappedStackIndex );
						rangeMin = Math.min( rangeMin, gauss.getMin() );
						rangeMax = Math.max( rangeMax, gauss.getMax() );
					}
				}
			}
		}
		result.setStack( resultStack );
		
		// Close progress bar and show new image.
		showProgress( 1.0, null );
		
		// show the results.
		result.setDisplayRange( rangeMin, rangeMax );
		result.show();
		// The image is activated before redrawing so that the display range set above is shown.
		result.waitTillActivated();
		result.updateAndDraw();
	}

	@Override
	public void setNPasses( int nPasses )
	{
		// Not used.
		
	}

	public void showProgress( boolean showProgress )
	{
		noProgress = !showProgress;
		
	}
	private void showProgress( double percent, String message )
	{
		if ( noProgress )
			return;
		IJ.showProgress( percent );
		if ( message == null )
			return;
		IJ.showStatus( message );
	}

	/**
	 * Compute the difference of gaussian, on 3D. sigmaX, sigmaY and sigmaZ
	 * must be on a pixel metric, not calibrated.
	 * 
	 * @param targets an array of images to filter.
	 * @param sigmaX pixel metric.
	 * @param sigmaY pixel metric.
	 * @param sigmaZ pixel metric.
	 * @param updateSlice the only slice to compute, or a negative value to
	 * compute all slices.
	 * @return an array of FloatProcessors containing the DoG only for the
	 * slices that have just been updated, and null for the others.
	 */
	public FloatProcessor [] dog(
			ImageProcessor [] targets,
			double sigmaX, double sigmaY, double sigmaZ, int updateSlice )
	{
		// Initialise the Gaussians.
		// Equation to determine a DoG from an object size.
		sigmaX /= 1 + Math.sqrt(2);
		// The two sigmas add up to the object size: for a 10 px object, the small sigma is
		// 10/2.414 ≈ 4.14 and the large one is 1.414 × 4.14 ≈ 5.86.
		sigmaY /= 1 + Math.sqrt(2);
		sigmaZ /= 1 + Math.sqrt(2);
		
		double large_sigmaX = Math.sqrt(2)*sigmaX;
		double large_sigmaY = Math.sqrt(2)*sigmaY;
		double large_sigmaZ = Math.sqrt(2)*sigmaZ;
		
		// Initialise the required processors
		int width  = targets[0].getWidth();
		int height = targets[0].getHeight();
		int depth  = targets.length;
		FloatProcessor gauss;
		FloatProcessor large_gauss;
		float [][][] blurX = new float[depth][width][height];
		float [][][] blurXlarge = new float[depth][width][height];
		
		// Gaussian blur
		for ( int zz = 0; zz < depth; ++zz )
		{
			ImageProcessor pxlSource = targets[zz];
			gauss       = blur( pxlSource, sigmaX, sigmaY );
			large_gauss = blur( pxlSource, large_sigmaX, large_sigmaY );
			
			blurX[zz]      = gauss.getFloatArray();
			blurXlarge[zz] = large_gauss.getFloatArray();
		}
		
		// Blur on Z, but only rows for which DoG will be computed.
		int zBornInf = updateSlice < 0 ? 0 : updateSlice;
		int zBornSup = updateSlice < 0 ? depth : updateSlice + 1;
		
		// The processor is depth wide, so its X axis runs along Z; blurring with sigmaY 0 filters
		// only along Z.
		ImageProcessor pSmallZ = targets[0].createProcessor( depth, height );
		ImageProcessor pLargeZ = targets[0].createProcessor( depth, height );
		
		float [][] smallZ = new float[depth][height];
		float [][] largeZ = new float[depth][height];
		
		for ( int rr = 0; rr < width; ++rr )
		{
			// Load ZY slices
			for ( int zz = 0; zz < depth; ++zz )
			{
				// For column rr this builds a ZY plane in the [x][y] layout getFloatArray uses,
				// with Z as x.
				smallZ[zz] = blurX[zz][rr];
				largeZ[zz] = blurXlarge[zz][rr];
			}
			
			// Blur
			pSmallZ.setFloatArray( smallZ );
			// blur returns a new processor, so the reference is replaced, and the arrays already
			// written back are not overwritten by later columns.
			pSmallZ = blur( pSmallZ, sigmaZ, 0 );
			smallZ = pSmallZ.getFloatArray();
			
			pLargeZ.setFloatArray( largeZ );
			pLargeZ = blur( pLargeZ, large_sigmaZ, 0 );
			largeZ = pLargeZ.getFloatArray();
			
			// Replace in stack
			for ( int zz = zBornInf; zz < zBornSup; ++zz )
			{
				blurX[zz][rr]      = smallZ[zz];
				blurXlarge[zz][rr] = largeZ[zz];
			}
		}
		
		// Extract differences.
		// There may be a smarter way...
		float [][] dogTmp = new float[width][height];
		FloatProcessor pDoG;
		
		float gvalue  = 0;
		float max     = 0;
		float min     = Float.MAX_VALUE;
		
		FloatProcessor [] dogs = new FloatProcessor [depth];
		
		for ( int zz = zBornInf; zz < zBornSup; ++zz )
		{
			for ( int rr = 0; rr < width; ++rr )
			{
				for ( int cc = 0; cc < height; ++cc )
				{
					// Retrieve positive difference of gaussians
					gvalue = blurX[zz][rr][cc] < blurXlarge[zz][rr][cc]
						? 0
						: blurX[zz][rr][cc] - blurXlarge[zz][rr][cc];
					dogTmp[rr][cc] = gvalue;
					
					// Determine min & max as we go along.
					max = Math.max( gvalue , max );
					min = Math.min( gvalue , min );
				}
			}
			// Build the resulting Processor, put pxl values, and update
			// min-max metadata.
			if ( targets[zz] instanceof FloatProcessor )
				pDoG = (FloatProcessor) targets[zz].duplicate();
			else
				pDoG = targets[zz].convertToFloatProcessor();
			pDoG.setFloatArray( dogTmp );
			pDoG.setMinAndMax( min, max );
			
			dogs[zz] = pDoG;
		}
		// Done
		return dogs;
	}
	
	/**
	 * Compute the difference of gaussian, on 2D. sigmaX and sigmaY must
	 * be on a pixel metric, not calibrated.
	 * 
	 * @param target target to filter.
	 * @param sigmaX pixel metric.
	 * @param sigmaY pixel metric.
	 * @return filtered target.
	 */
	public FloatProcessor dog( ImageProcessor target, double sigmaX, double sigmaY )
	{
		// Initialise the Gaussians.
		// Equation to determine a DoG from an object size.
		sigmaX /= 1 + Math.sqrt(2);
		sigmaY /= 1 + Math.sqrt(2);
		double large_sigmaX = Math.sqrt(2)*sigmaX;
		double large_sigmaY = Math.sqrt(2)*sigmaY;
		FloatProcessor gauss;
		FloatProcessor large_gauss;
		
		// Gaussian blur
		gauss       = blur( target, sigmaX, sigmaY );
		large_gauss = blur( target, large_sigmaX, large_sigmaY );
		
		return dog( gauss, large_gauss );
	}
	
	// Subtracts the second blurred 2D image from the first one
	public FloatProcessor dog( ImageProcessor gauss, ImageProcessor large_gauss )
	{
		// Initialise the required processors
		FloatProcessor pDoG;
		
		// Extract differences.
		// There may be a smarter way...
		float [] dogPxl = (float [])gauss.getPixelsCopy();
		float [] largePxl = (float [])large_gauss.getPixels();
		float gvalue;
		float max     = 0;
		float min     = Float.MAX_VALUE;
		
		// Process
		for ( int ii = 0; ii < dogPxl.length; ++ii )
		{
			// Retrieve positive difference of gaussians
			gvalue = largePxl[ii] > dogPxl[ii]
					? 0
					: dogPxl[ii] - largePxl[ii];
			dogPxl[ii] = gvalue;
			
			// Determine min & max as we go along.
			max = Math.max( gvalue , max );
			min = Math.min( gvalue , min );
		}
		
		// Build the resulting Processor, put pxl values, and update
		// min-max metadata.
		if ( gauss instanceof FloatProcessor )
			pDoG = (FloatProcessor) gauss.duplicate();
		else
			pDoG = gauss.convertToFloatProcessor();
		pDoG.setPixels( dogPxl );
		pDoG.setMinAndMax( min, max );
		
		// Done
		return pDoG;
	}
	
	public FloatProcessor blur( ImageProcessor target, double sigmaX, double sigmaY )
	{
		// Init
		GaussianBlur gaussian = new GaussianBlur();
		gaussian.showProgress( false );
		
		// Make a copy in a compatible type.
		FloatProcessor output  = target.convertToFloatProcessor();
		
		// Blur
		gaussian.blurFloat( output, sigmaX, sigmaY, ACCURACY );
		
		// Done
		return output;
	}
}
