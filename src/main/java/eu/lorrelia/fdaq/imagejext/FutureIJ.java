package eu.lorrelia.fdaq.imagejext;

import eu.lorrelia.fdaq.javaext.FutureArrays;

import ij.ImagePlus;
import ij.WindowManager;

public class FutureIJ
{
	/**
	 * Get a name that is not already taken by another image in imageJ. The
	 * name of an image is typically taken when the title of the window is
	 * equal to it. If an unique name is already available, just return its
	 * value. If the name already exists it appends a number to the string
	 * until it is an unique name. For example:
	 * <br>- "foo.txt" becomes "foo-1.txt", "foo-2.txt", etc.
	 * <br>- "bar-" becomes "bar-_1", "bar-_2", etc.
	 * 
	 * @param name name that should be made unique.
	 * @param checkNonImages whether "non-image" windows should also be
	 * checked for.
	 * 
	 * @return An unique name.
	 */
	public static String getUniqueName( final String name,
			final boolean checkNonImages )
	{
		String [] imageNames    = WindowManager.getImageTitles();
		// An empty array makes the non-image check never match.
		String [] nonImageNames = checkNonImages
				? WindowManager.getNonImageTitles()
				: new String[] {};
		
		// Check if there is an file extension to be worried about.
		String extension = "";
		String newName   = name;
		int lastPointPos = newName.lastIndexOf('.');
		// Split off an extension only if the dot is not the first character and at least two
		// characters follow it. "foo.txt" splits into "foo" and ".txt", but "a.b" and ".hidden"
		// are kept whole.
		if ( lastPointPos > 0 && lastPointPos < newName.length() - 2 )
		{
			extension = newName.substring( lastPointPos );
			newName   = newName.substring( 0, lastPointPos );
		}
		
		// Determine the suffix formatting string.
		String sepString = newName.endsWith("-") ? "_" : "-";
		
		// Resolve potential name clashes with a number suffix.
		String baseName = newName;
		newName = baseName + extension;
		int count = 0;
		while ( FutureArrays.anyEqual( imageNames, newName )
				|| FutureArrays.anyEqual( nonImageNames, newName ) )
		{
			// Numbering starts at 1 on the first clash, and the unchanged name is returned when it
			// is already free.
			newName = baseName + sepString + (++count) + extension;
		}
		
		// Done
		return newName;
	}
	/**
	 * Copy metadata from one image to another.
	 * 
	 * @param source source image.
	 * @param target target image.
	 */
	public static void copyMetadata( final ImagePlus source,
			final ImagePlus target )
	{
		// Copy TIFF metadata.
		String info = (String)source.getProperty( "Info" );
		if ( info != null )
			target.setProperty( "Info", info );
		
		// Copy imageJ metadata.
		target.setProperties( source.getPropertiesAsArray() );
		
		// Copy calibration.
		target.setCalibration( source.getCalibration() );
	}
}
