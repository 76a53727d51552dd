package eu.lorrelia.fdaq.imagejext;

import eu.lorrelia.fdaq.javaext.FutureArrays;

import ij.ImagePlus;
import ij.WindowManager;

public class FutureIJ {

	public static String getUniqueName(String aName, boolean avoidWindows){
		String[] windows = WindowManager.getImageTitles();
		String[] nonImageWindows = avoidWindows? WindowManager.getNonImageTitles() : new String[0];
		int idx=0;
			
		int extIdx= aName.lastIndexOf('.');
		String suffix = "";
		if (extIdx>0 && extIdx<aName.length()-2){
			suffix = aName.substring(extIdx);
			aName  = aName.substring(0, extIdx);
		}
				
		String sep = ( aName.endsWith( "-" ) ? "_" : "-" );
		String uniqueName = aName+suffix;
		while ( FutureArrays.anyEqual(windows, uniqueName) || FutureArrays.anyEqual(nonImageWindows, uniqueName) ) uniqueName = aName + sep + (++idx) + suffix;		
		return uniqueName;
	}

	public static void copyMetadata(ImagePlus input, ImagePlus output) {
		String info = (String) input.getProperty("Info");
		if (info!=null) output.setProperty("Info", info);
		output.setProperties(input.getPropertiesAsArray());
		output.copyScale(input);
	}

}
