package eu.lorrelia.fdaq.imagejext;

import eu.lorrelia.fdaq.javaext.FutureArrays;

import ij.ImagePlus;
import ij.WindowManager;

public class FutureIJ {

    /**
     * Provide a safe title that does not exist yet, to avoid confusion between 2 identical names.
     * @param wantedTitle The name you want to use.
     * @param includeNonImages Take into account non images, such a window that contains a plot.
     * @return A safe title.
     */
    public static String getUniqueName(String wantedTitle, boolean includeNonImages) {
        String[] imageTitles = WindowManager.getImageTitles() ;
        String[] nonImageTitles = (includeNonImages) ? WindowManager.getNonImageTitles() : new String[0] ;

        int position = wantedTitle.lastIndexOf('.');
        String extension ="";
        if (!(position<=0 || position>=wantedTitle.length()-2)) {
            extension = wantedTitle.substring(position);
            wantedTitle = wantedTitle.substring(0,position);
        }

        String separator = (wantedTitle.endsWith("-") ? "_" : "-") ;
        int id = 0 ;
        String win = wantedTitle + extension;
        while (FutureArrays.anyEquals(imageTitles, win)
            || FutureArrays.anyEquals(nonImageTitles, win)) {
            id++ ;
            win = wantedTitle + separator + id + extension ;
        }

        return win ;
    }

    /**
     * Copy ImageJ properties from one image to the other.
     * @param source Source image.
     * @param dest Target image.
     */
    public static void copyMetadata(ImagePlus source, ImagePlus dest) {
        String info = (String)source.getProperty("Info");
        if (info!=null) {
            dest.setProperty("Info", info);
        }
        dest.setProperties(source.getPropertiesAsArray());
        dest.copyScale(source);
    }


}
