package eu.lorrelia.fdaq.imagejext;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.Arrays;

public class MacroExtensions
{
	public static String help()
	{
		IJ.log( "Available commands:" );
		IJ.log( " - getMedian : ()" );
		IJ.log( " - getPositiveMedian : ()" );
		IJ.log( " - getPercentile : (percentile)" );
		IJ.log( " - getPositivePercentile : (percentile)" );
		IJ.log( " - getStackMedian : ()" );
		IJ.log( " - getStackPositiveMedian : ()" );
		IJ.log( " - getStackPercentile : (percentile)" );
		IJ.log( " - getStackPositivePercentile : (percentile)" );
		IJ.log( " - help : ()" );
		IJ.log( " - help : (command)" );
		return "";
	}
	
	public static String help( String cmd )
	{
		if ( "getMedian".equals( cmd ) )
		{
			IJ.log( "Command 'getMedian':" );
			IJ.log( "Get the median of pixel values of the current slice." );
			
		}
		else if ( "getPositiveMedian".equals( cmd ) )
		{
			IJ.log( "Command 'getPositiveMedian':" );
			IJ.log( "Get the median of pixel values of the current slice, ignoring 0s." );
		}
		else if ( "getPercentile".equals( cmd ) )
		{
			IJ.log( "Command 'getPercentile':" );
			IJ.log( "Get the percentile of pixel values of the current slice." );
			IJ.log( "* percentile: a number between 0 and 1." );
		}
		else if ( "getPositivePercentile".equals( cmd ) )
		{
			IJ.log( "Command 'getPositivePercentile':" );
			IJ.log( "Get the percentile of pixel values of the current slice, ignoring 0s." );
			IJ.log( "* percentile: a number between 0 and 1." );
		}
		else if ( "getStackMedian".equals( cmd ) )
		{
			IJ.log( "Command 'getStackMedian':" );
			IJ.log( "Get the median of pixel values of the stack." );
			
		}
		else if ( "getStackPositiveMedian".equals( cmd ) )
		{
			IJ.log( "Command 'getStackPositiveMedian':" );
			IJ.log( "Get the median of pixel values of the stack, ignoring 0s." );
		}
		else if ( "getStackPercentile".equals( cmd ) )
		{
			IJ.log( "Command 'getStackPercentile':" );
			IJ.log( "Get the percentile of pixel values of the stack." );
			IJ.log( "* percentile: a number between 0 and 1." );
		}
		else if ( "getStackPositivePercentile".equals( cmd ) )
		{
			IJ.log( "Command 'getStackPositivePercentile':" );
			IJ.log( "Get the percentile of pixel values of the stack, ignoring 0s." );
			IJ.log( "* percentile: a number between 0 and 1." );
		}
		else
		{
			IJ.log( "** command '" + cmd + "' not found **" );
		}
		return "";
	}
	
	public static String getMedian()
	{
		return getPercentile( 0.5f, false, false );
	}
	
	public static String getPositiveMedian()
	{
		return getPercentile( 0.5f, true, false );
	}
	
	public static String getPercentile( String percentile )
	{
		try
		{
			return getPercentile( Float.parseFloat( percentile ), false, false );
		}
		catch ( NumberFormatException e )
		{
			return "NaN";
		}
	}
	
	public static String getPositivePercentile( String percentile )
	{
		try
		{
			return getPercentile( Float.parseFloat( percentile ), true, false );
		}
		catch ( NumberFormatException e )
		{
			return "NaN";
		}
	}
	
	public static String getStackMedian()
	{
		return getPercentile( 0.5f, false, true );
	}
	
	public static String getStackPositiveMedian()
	{
		return getPercentile( 0.5f, true, true );
	}
	
	public static String getStackPercentile( String percentile )
	{
		try
		{
			return getPercentile( Float.parseFloat( percentile ), false, true );
		}
		catch ( NumberFormatException e )
		{
			return "NaN";
		}
	}
	
	public static String getStackPositivePercentile( String percentile )
	{
		try
		{
			return getPercentile( Float.parseFloat( percentile ), true, true );
		}
		catch ( NumberFormatException e )
		{
			return "NaN";
		}
	}
	
	private static String getPercentile(
			float percentile, boolean positive, boolean stack )
	{
		// Get pixel data.
		ImagePlus image = IJ.getImage();
		float [] pixels = null;
		if ( stack )
		{
			ImageStack stackD = image.getImageStack();
			pixels = stackD.getVoxels(0, 0, 0, stackD.getWidth(),
					stackD.getHeight(), stackD.getSize(), null);
		}
		else
		{
			ImageProcessor processor = image.getChannelProcessor();
			if ( image.getBitDepth() == 8 )
			{
				byte [] tmpPxl = (byte[]) processor.getPixelsCopy();
				pixels = new float[tmpPxl.length];
				for ( int ii = 0; ii < tmpPxl.length; ++ii )
					pixels[ii] = tmpPxl[ii] & 0xff;
			}
			else if ( image.getBitDepth() == 16 )
			{
				short [] tmpPxl = (short[]) processor.getPixelsCopy();
				pixels = new float[tmpPxl.length];
				for ( int ii = 0; ii < tmpPxl.length; ++ii )
					pixels[ii] = tmpPxl[ii] & 0xffff;
			}
			else if ( image.getBitDepth() == 24 )
			{
				int [] tmpPxl = (int[]) processor.getPixelsCopy();
				pixels = new float[tmpPxl.length];
				for ( int ii = 0; ii < tmpPxl.length; ++ii )
					pixels[ii] = tmpPxl[ii];
			}
			else
			{
				pixels = (float[]) processor.getPixelsCopy();
			}
		}
		
		// Sort
		Arrays.sort( pixels );
		
		// Get percentile index
		int index = 0;
		if ( positive )
		{
			while ( index < pixels.length && pixels[index] == 0.0 )
			{
				++index;
			}
			if ( index == pixels.length )
				return "0";
		}
		int nremaining = pixels.length - index;
		// Keep both bounds inside the array when the percentile is 1.
		int bornInf = Math.min( index + (int)Math.floor(nremaining*percentile),
				pixels.length - 1 );
		int bornSup = Math.min( index + (int)Math.ceil(nremaining*percentile),
				pixels.length - 1 );
		
		return Float.toString( (pixels[bornInf]+pixels[bornSup])/2f );
	}
}
