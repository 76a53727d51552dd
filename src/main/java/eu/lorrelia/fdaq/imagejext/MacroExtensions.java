/*
 * Gives ImageJ macros extra commands as public static methods: pixel-value percentiles of the
 * current slice or of the whole stack, per-user values kept between sessions, a list of every open
 * window, and bringing any window to the front by title. The percentile and median commands all go
 * through one private method that copies the pixels to floats, sorts them and averages the two
 * values around the wanted rank. Window lookups read WindowManager's non-image windows first and
 * its image IDs second, so a non-image window wins over an image with the same title.
 */
package eu.lorrelia.fdaq.imagejext;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.plugin.frame.Editor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

public class MacroExtensions {

    /**
     * Lists the commands in the Log window and returns an empty string, so the caller always gets
     * a string back.
     */
    public static String help() {

        IJ.log("Available commands:");
        IJ.log("  getMedian : ()");
        IJ.log("  getPositiveMedian : ()");
        IJ.log("  getPercentile : (percentile)");
        IJ.log("  getPositivePercentile : (percentile)");
        IJ.log("  getStackMedian : ()");
        IJ.log("  getStackPositiveMedian : ()");
        IJ.log("  getStackPercentile : (percentile)");
        IJ.log("  getStackPositivePercentile : (percentile)");
        IJ.log("  getSouvenirs : (key, fallback)");
        IJ.log("  setSouvenirs : (key, value)");
        IJ.log("  getAllWindows : ()");
        IJ.log("  selectAnyWindow : (name)");
        IJ.log("  help : ()");
        IJ.log("  help : (command)");

        return "" ;
    }

    /**
     * Matches the command name exactly and case-sensitively; any other name, null included, logs a
     * not-found line.
     */
    public static String help(String command) {

        if ("getMedian".equals(command)) {
            IJ.log("Command 'getMedian':");
            IJ.log("Get the median of pixel values of the current slice.");
        } else if ("getPositiveMedian".equals(command)) {
            IJ.log("Command 'getPositiveMedian':");
            IJ.log("Get the median of pixel values of the current slice, ignoring 0s.");
        } else if ("getPercentile".equals(command)) {
            IJ.log("Command 'getPercentile':");
            IJ.log("Get the percentile of pixel values of the current slice.");
            IJ.log("* percentile: a number between 0 and 1.");
        } else if ("getPositivePercentile".equals(command)) {
            IJ.log("Command 'getPositivePercentile':");
            IJ.log("Get the percentile of pixel values of the current slice, ignoring 0s.");
            IJ.log("* percentile: a number between 0 and 1.");
        } else if ("getStackMedian".equals(command)) {
            IJ.log("Command 'getStackMedian':");
            IJ.log("Get the median of pixel values of the stack.");
        } else if ("getStackPositiveMedian".equals(command)) {
            IJ.log("Command 'getStackPositiveMedian':");
            IJ.log("Get the median of pixel values of the stack, ignoring 0s.");
        } else if ("getStackPercentile".equals(command)) {
            IJ.log("Command 'getStackPercentile':");
            IJ.log("Get the percentile of pixel values of the stack.");
            IJ.log("* percentile: a number between 0 and 1.");
        } else if ("getStackPositivePercentile".equals(command)) {
            IJ.log("Command 'getStackPositivePercentile':");
            IJ.log("Get the percentile of pixel values of the stack, ignoring 0s.");
            IJ.log("* percentile: a number between 0 and 1.");
        } else if ("getSouvenirs".equals(command)) {
            IJ.log("Command 'getSouvenirs':");
            IJ.log("Get a value persistently saved on that computer.");
            IJ.log("* key: The key to retrieve.");
            IJ.log("* fallback: The value to return if key not found.");
        } else if ("setSouvenirs".equals(command)) {
            IJ.log("Command 'setSouvenirs':");
            IJ.log("Set a value persistently saved on that computer.");
            IJ.log("* key: The key to set.");
            IJ.log("* value: The value to store.");
        } else if ("getAllWindows".equals(command)) {
            IJ.log("Command 'getAllWindows':");
            IJ.log("Return a list of the name of all the windows, one name per line.");
            IJ.log("The name of the window is prepended by the window type (image:, table: or other:).");
        } else if ("selectAnyWindow".equals(command)) {
            IJ.log("Command 'selectAnyWindow':");
            IJ.log("Select any window by name, including non-image window.");
            IJ.log("* name: Name of the window to select.");
        } else {
            IJ.log("** command '"+command+"' not found **");
        }


        return "";
    }

    /**
     * A median is the 0.5 percentile, read from the current slice with zeros kept.
     */
    public static String getMedian() {
        return getPercentile(0.5f, false, false);
    }

    public static String getPositiveMedian() {
        return getPercentile(0.5f, true, false);
    }

    /**
     * Text that Float.parseFloat cannot read gives the string "NaN" instead of an exception; "0.9"
     * asks for the 0.9 percentile.
     */
    public static String getPercentile(String percentile) {
        try {
            return getPercentile(Float.parseFloat(percentile), false, false);
        } catch (NumberFormatException exc) {
            return "NaN";
        }
    }

    public static String getPositivePercentile(String percentile) {
        try {
            return getPercentile(Float.parseFloat(percentile), true, false);
        } catch (NumberFormatException exc) {
            return "NaN";
        }
    }

    public static String getStackMedian() {
        return getPercentile(0.5f, false, true);
    }

    public static String getStackPositiveMedian() {
        return getPercentile(0.5f, true, true);
    }

    public static String getStackPercentile(String percentile) {
        try {
            return getPercentile(Float.parseFloat(percentile), false, true);
        } catch (NumberFormatException exc) {
            return "NaN";
        }
    }

    public static String getStackPositivePercentile(String percentile) {
        try {
            return getPercentile(Float.parseFloat(percentile), true, true);
        } catch (NumberFormatException exc) {
            return "NaN";
        }
    }

    /**
     * Example: sorted values 1, 2, 3, 4 at percentile 0.5 give (4-1)*0.5 = 1.5, so indexes 1 and
     * 2, and the result "2.5"; with onlyStrictlyPositive, values 0, 0, 5, 7, 9 start at index 2,
     * (3-1)*0.5 = 1 lands on index 3 twice and gives "7.0".
     */
    private static String getPercentile(float percentile, boolean onlyStrictlyPositive, boolean stack) {
        // Get pixel data.
        ImagePlus imp =  IJ.getImage() ;

        float[] pixels ;
        // The stack branch reads every slice of the stack into one float array, while the other
        // branch reads only the current channel processor.
        if (stack) {
            ImageStack st = imp.getImageStack();
            pixels = st.getVoxels(0, 0, 0, st.getWidth(), st.getHeight(), st.getSize(), null);
        } else {
            ImageProcessor ip = imp.getChannelProcessor() ;

            if (imp.getBitDepth()==8) {
                // A copy is needed because Arrays.sort below reorders the array in place and would
                // otherwise scramble the image.
                byte[] pix = (byte[]) ip.getPixelsCopy();
                pixels = new float[pix.length];
                for (int i = 0; i < pix.length; i++) {
                    // 8-bit pixels are unsigned
                    pixels[i] = pix[i] & 0xff;
                }
            } else if (imp.getBitDepth()==16) {
                short[] pix = (short[]) ip.getPixelsCopy();
                pixels = new float[pix.length];
                for (int i = 0; i < pix.length; i++) {
                    // 16-bit pixels are unsigned
                    pixels[i] = pix[i] & 0xffff;
                }
            } else if (imp.getBitDepth()==24) {
                // Each 24-bit int is turned into a float as it is, with no splitting into parts.
                int[] pix = (int[]) ip.getPixelsCopy();
                pixels = new float[pix.length];
                for (int i = 0; i < pix.length; i++) {
                    pixels[i] = pix[i];
                }
            } else {
                // Float
                pixels =  (float[]) ip.getPixelsCopy();
            }
        }

        // Sort
        Arrays.sort(pixels);

        // Get percentile index
        int startId = 0 ;
        // Only zeros at the start of the sorted array are skipped.
        if (onlyStrictlyPositive) {
            // skip the leading zeros of the sorted values
            while (startId<pixels.length && pixels[startId]==0) {
                startId++;
            }
            // When every value is zero there is nothing left to rank, so "0" is returned.
            if (startId==pixels.length) {
                return "0";
            }
        }
        // lengthId counts the values ranked, so the wanted rank is scaled over lengthId-1 and then
        // offset by startId.
        int lengthId = pixels.length - startId ;

        // Keep both bounds inside the array when the percentile is 1.
        int floorId = Math.min(startId + (int)Math.floor((lengthId-1)*percentile), pixels.length - 1) ;
        int ceilId = Math.min(startId + (int)Math.ceil((lengthId-1)*percentile), pixels.length - 1) ;
        // Averaging floor and ceiling picks the middle of the two nearest values when the rank
        // falls between them, and the single value when the rank is whole.
        float mean = (pixels[floorId]+pixels[ceilId]) / 2f ;

        return Float.toString(mean);
    }


    /**
     * Values live in the current user's Preferences node for this class's package, so they outlast
     * the session; the fallback comes back when the key was never set.
     */
    public static String getSouvenirs(String key, String defaultVal) {
        return Preferences.userNodeForPackage(MacroExtensions.class).get(key, defaultVal) ;
    }

    /**
     * A number is stored as its Double.toString text, so 3 is read back by getSouvenirs as "3.0".
     */
    public static void setSouvenirs(String key, double value) {
        setSouvenirs(key, Double.toString(value));
    }

    /**
     * Putting a key that already exists replaces its value.
     */
    public static void setSouvenirs(String key, String value) {
        Preferences.userNodeForPackage(MacroExtensions.class).put(key, value) ;
    }

    /**
     * Non-image windows are listed first, then images in WindowManager's ID order, each title
     * prefixed with its kind.
     */
    public static String getAllWindows() {
        List<String> list = new ArrayList<> () ;

        for (Frame frame : WindowManager.getNonImageWindows()) {
            // The Log window and Editor windows are text windows too, so they are kept out of the
            // table kind and listed as other.
            if (frame instanceof TextWindow && !(frame instanceof Editor) && !"Log".equals(frame.getTitle())) {
                list.add("table:" + frame.getTitle());
            } else {
                list.add("other:" + frame.getTitle());
            }
        }
        // getIDList can return null, so a null check comes before the loop.
        int[] ids = WindowManager.getIDList();
        if (ids!=null) {
            for (int i = 0; i < ids.length; i++) {
                ImagePlus imp = WindowManager.getImage(ids[i]);
                if (imp != null) {
                    list.add("image:" + imp.getTitle());
                }
            }
        }

        // With no windows the result is an empty string.
        return list.stream().collect(Collectors.joining("\n"));
    }

    /**
     * Null or "ImageJ" raises the main window; otherwise the first exact title match among
     * non-image windows is used, then the first among images.
     */
    public static void selectAnyWindow(String title) {
        if (title==null || title.equals("ImageJ")) {
            IJ.getInstance().toFront();
        } else {
            for (Frame frame : WindowManager.getNonImageWindows()) {
                if (title.equals(frame.getTitle())) {
                    frame.toFront();
                    // Returns only once the window is active or about one second has passed.
                    waitUntilFront(frame, 1000);
                    return ;
                }
            }
            int[] ids = WindowManager.getIDList();
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    ImagePlus imp = WindowManager.getImage(ids[i]);
                    if (imp != null && title.equals(imp.getTitle())) {
                        if (imp.getWindow() == null) { // in batch mode: make it the current image
                            IJ.selectWindow(imp.getID());
                            return ;
                        }
                        imp.getWindow().toFront();
                        waitUntilFront(imp.getWindow(), 1000);
                        return ;
                    }
                }
            }

            // Reached only when neither search found the title.
            IJ.error("Macro Error", "No window with the title \""+title+"\" found.");
        }
    }

    /**
     * Polls every 10 ms; the do-while checks at least once even with a zero timeout.
     */
    private static void waitUntilFront(Window win, long timeout) {
        long start = System.currentTimeMillis();
        do {
            IJ.wait(10);

            if (win.isActive()) {
                // Done successfully
                return ;
            }

        } while (System.currentTimeMillis()-start <= timeout);

        // On timeout the window is still registered with WindowManager as the current window,
        // though it never became active.
        WindowManager.setWindow(win);
    }

}
