/*
 * Splits every voxel of a stack into inside or outside a triangulated QuickHull3D hull and
 * accumulates per-channel intensity sums and calibrated volumes for each side. The constructor
 * creates an 8-bit mask matching the source's width, height and slice count. quantify then does
 * the classification, painting inside voxels 255 in the mask and notifying listeners after every z
 * slice. getIntensities, getVolumes and getMask read the results afterwards, and getIntensities
 * needs quantify to have run first.
 */
package eu.lorrelia.fdaq.measure;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.github.quickhull3d.Point3d;
import com.github.quickhull3d.QuickHull3D;

class Quantification
{

	private List< QuantificationListener > listeners = new ArrayList<>();

	private ImagePlus source;
	private ImagePlus mask;

	/**
	 * Row i holds sums for channelsNo[i]: index 0 is inside, index 1 is outside. Long sums are
	 * needed because 512×512×100 voxels at 65535 already exceed the int range.
	 */
	private long[][] intensities;
	private double[] volumes = new double[2];

	private int[] channelsNo;

	/**
	 * The mask copies the source calibration, so its slices line up with the source's z slices.
	 */
	public Quantification( ImagePlus image )
	{
		this.source = image;

		this.mask = IJ.createImage( "Mask_" + image.getTitle(),
				image.getWidth(), image.getHeight(), image.getNSlices(), 8 );
		mask.setCalibration( image.getCalibration() );
	}

	public void addQuantificationListener ( QuantificationListener listener )
	{
		// A listener is added only once, so it is not notified twice per slice.
		if(!this.listeners.contains( listener ))
			this.listeners.add( listener );
	}

	public void removeQuantificationListener ( QuantificationListener listener )
	{
		this.listeners.remove( listener );
	}

	public void quantify( int[] channelsToQuantify, QuickHull3D hull )
	{
		Calibration calibration = source.getCalibration();
		boolean image8bit = source.getBitDepth() == 8;

		Point3d[] hullPoints = hull.getVertices();
		int[][] hullFaces = hull.getFaces();

		double pixelWidth = calibration.getX( 1.0 );
		double pixelHeight = calibration.getY( 1.0 );
		double voxelDepth = calibration.getZ( 1.0 );

		/**
		 * to gain speed, compute min and max coordinates of the hull
		 */
		double minX = hullPoints[ 0 ].x;
		double maxX = hullPoints[ 0 ].x;
		double minY = hullPoints[ 0 ].y;
		double maxY = hullPoints[ 0 ].y;
		double minZ = hullPoints[ 0 ].z;
		double maxZ = hullPoints[ 0 ].z;

		// The axis-aligned bounding box of the hull vertices lets voxels outside it skip every
		// triangle test.
		for ( int i = 1; i < hullPoints.length; i++ )
		{
			minX = Math.min( minX, hullPoints[ i ].x );
			minY = Math.min( minY, hullPoints[ i ].y );
			minZ = Math.min( minZ, hullPoints[ i ].z );
			maxX = Math.max( maxX, hullPoints[ i ].x );
			maxY = Math.max( maxY, hullPoints[ i ].y );
			maxZ = Math.max( maxZ, hullPoints[ i ].z );
		}

		// Builds one triangle per face from its first three vertex indices, which matches the hull
		// only when it has been triangulated.
		BasicMath.Triangle[] triangulatedSurface = Arrays.stream( hullFaces )
				.parallel()
				.map( ( int[] in ) ->
						new BasicMath.Triangle(
								new double[]{ hullPoints[ in[0] ].x, hullPoints[ in[0] ].y, hullPoints[ in[0] ].z },
								new double[]{ hullPoints[ in[1] ].x, hullPoints[ in[1] ].y, hullPoints[ in[1] ].z },
								new double[]{ hullPoints[ in[2] ].x, hullPoints[ in[2] ].y, hullPoints[ in[2] ].z } ) )
				.toArray( BasicMath.Triangle[]::new );


		int width = source.getWidth();
		int height = source.getHeight();
		int nSlices = source.getNSlices();

		ImageStack imageStack = source.getImageStack();
		ImageStack maskStack = mask.getImageStack();

		// Intensities are reset on each call, while volumes and the mask are allocated at
		// construction and only ever added to.
		this.intensities = new long[channelsToQuantify.length][2];
		this.channelsNo = channelsToQuantify;

		for ( int zSlice = 1; zSlice <= nSlices; zSlice++ )
		{
			// Uses the 1-based slice number, matching the z of the points the hull was built from.
			double zVoxel = zSlice * voxelDepth;

			Object[] channelsSlicePixels = new Object[ channelsToQuantify.length ];
			for( int c = 0; c < channelsToQuantify.length; c++ )
				channelsSlicePixels[c] = imageStack.getProcessor( source.getStackIndex( channelsToQuantify[ c ], zSlice, 1 ) ).getPixels();

			// the mask is an 8-bit image, so its slice pixels are bytes
			byte[] maskSlicePixels = (byte[])maskStack.getProcessor( zSlice ).getPixels();

			for (int index = 0; index < width * height; index++)
			{
				int x = index % width;
				int y = ( index - x ) / width;

				double xVoxel = x * pixelWidth;
				double yVoxel = y * pixelHeight;

				/**
				 * check if the voxel is inside the hull
				 */
				boolean inside = true;
				// A voxel outside the bounding box is outside without any triangle test. Inside
				// the box it stays inside only if no triangle reports it as outward.
				if( zVoxel < minZ || zVoxel > maxZ || xVoxel < minX || xVoxel > maxX || yVoxel < minY || yVoxel > maxY )
					inside = false;
				else
					for ( BasicMath.Triangle triangle : triangulatedSurface )
					{
						if ( triangle.isOutward(new double[]{ xVoxel, yVoxel, zVoxel }) )
						{
							inside = false;
							break;
						}
					}

				/**
				 * paint the visited voxel and quantify
				 */
				for( int c = 0; c < channelsToQuantify.length; c++ )
				{
					// Reads the voxel as an unsigned value, so a 16-bit pixel of 0xFFFF counts as
					// 65535 and not −1.
					int voxelValue = image8bit ?
							( (byte[]) channelsSlicePixels[ c ] )[ index ] & 0xff :
							( (short[]) channelsSlicePixels[ c ] )[ index ] & 0xffff;

					// 0 = signal inside the selection
					// 1 = signal outside the selection
					if (inside)
					{
						this.intensities[ c ][ 0 ] += voxelValue;
					}
					else
					{
						this.intensities[ c ][ 1 ] += voxelValue;
					}
				}

				if (inside)
				{
					maskSlicePixels[ index ] = (byte) 0xFF;
					// Each voxel adds its calibrated volume, for example 0.2 × 0.2 × 0.5 = 0.02
					// cubic units.
					this.volumes[ 0 ] += pixelWidth * pixelHeight * voxelDepth;
				}
				else
				{
					this.volumes[ 1 ] += pixelWidth * pixelHeight * voxelDepth;
				}

			}

			// Listeners are notified once per z slice, after the whole slice has been classified.
			for ( QuantificationListener listener : this.listeners )
				listener.quantificationInProgress( zSlice, nSlices );

		}
	}

	/**
	 * 
	 * @param channel the channel number as provided to quantify
	 * @return an array of 2 longs:<br>
	 * 		<b>0</b>, sum of pixel intensities inside the shape<br>
	 * 		<b>1</b>, sum of pixel intensities outside of the shape<br>
	 */
	public long[] getIntensities( int channel )
	{
		// Returns the row of the first entry matching the channel number, or null if that channel
		// was not quantified.
		for( int i = 0; i < channelsNo.length; i++ )
			if( channelsNo[ i ] == channel ) return intensities[ i ];

		return null;
	}

	/**
	 * 
	 * @return an array of 2 doubles:<br>
	 * 		<b>0</b>, accumulated volume inside the shape<br>
	 * 		<b>1</b>, accumulated volume outside of the shape<br>
	 */
	public double[] getVolumes()
	{
		return this.volumes;
	}

	public ImagePlus getMask()
	{
		return this.mask;
	}
}
