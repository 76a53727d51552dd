/*
 * Checks static methods reached through the macro call function, each of which returns its result
 * to the macro as text. The call helper builds and runs a one-line macro, so every expectation is
 * the returned string, such as "0.0" for a number. The percentile test makes a two-slice image
 * current only for macros, then moves to slice 2 and blanks it. The second test stores and reads
 * souvenirs, lists and selects open windows after ImageJRunner.host(), and checks the help call.
 */
package eu.lorrelia.fdaq.imagejext;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.text.TextWindow;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MacroExtensionsTest {

    /** Runs call("eu.lorrelia.fdaq.imagejext.MacroExtensions.command", arguments...) in a macro. */
    private static String call(String command, String... arguments) {
        // Each argument is pasted between single quotes as it stands, giving for example return
        // call('...getSouvenirs', 'fdaq-test', 'none'); so an argument must not hold a single
        // quote.
        StringBuilder macro = new StringBuilder("return call('eu.lorrelia.fdaq.imagejext.MacroExtensions." + command + "'");
        for (String argument : arguments) macro.append(", '").append(argument).append("'");
        return IJ.runMacro(macro.append(");").toString());
    }

    @Test
    void percentilesOfTheSliceAndTheStack() {
        // slice 1: 0, 10, ..., 90 on one row, 0 elsewhere; slice 2: 200 on ten pixels
        ImagePlus image = IJ.createImage("percentiles", "8-bit black", 10, 10, 2);
        for (int x = 0 ; x < 10 ; x++) {
            image.getStack().setVoxel(x, 0, 0, 10 * x);
            image.getStack().setVoxel(x, 1, 1, 200);
        }
        WindowManager.setTempCurrentImage(image);
        // Slice 1 has 91 zeros among its 100 pixels, so its median is 0, while its nine positive
        // values 10 to 90 have median 50 and top percentile 90.
        assertEquals("0.0", call("getMedian"));
        assertEquals("50.0", call("getPositiveMedian"));
        assertEquals("90.0", call("getPositivePercentile", "1"));
        assertEquals("NaN", call("getPercentile", "half"));
        assertEquals("0.0", call("getStackMedian"));
        assertEquals("200.0", call("getStackPercentile", "1"));
        assertEquals("200.0", call("getStackPositiveMedian"));
        // The stack's 19 positive values are 10 to 90 plus ten times 200; rank (19 - 1) x 0.25 =
        // 4.5 falls between 50 and 60, giving 55, and rank 9 gives the median 200.
        assertEquals("55.0", call("getStackPositivePercentile", "0.25"));
        image.setSlice(2);
        assertEquals("200.0", call("getPositiveMedian"));
        image.getStack().getProcessor(2).setValue(0);
        image.getStack().getProcessor(2).fill();
        // With slice 2 all zero there is no positive pixel left, and the expected text is "0" with
        // no decimal part.
        assertEquals("0", call("getPositiveMedian"));
    }

    @Test
    void souvenirsWindowsAndHelp() {
        call("setSouvenirs", "fdaq-test", "kept");
        assertEquals("kept", call("getSouvenirs", "fdaq-test", "none"));
        assertEquals("none", call("getSouvenirs", "fdaq-test-missing", "none"));

        ImageJRunner.host();
        ImagePlus image = IJ.createImage("an image", "8-bit black", 10, 10, 1);
        image.show();
        TextWindow table = new TextWindow("a table", "A\tB", "1\t2", 200, 100);
        String windows = call("getAllWindows");
        assertTrue(windows.contains("table:a table") && windows.contains("image:an image"), windows);
        call("selectAnyWindow", "an image");
        assertEquals(image.getWindow(), WindowManager.getFrontWindow());
        // in batch mode, images have no window: the chosen one becomes the current image
        assertEquals("hidden", IJ.runMacro("setBatchMode(true); newImage('hidden', '8-bit', 5, 5, 1); newImage('other', '8-bit', 5, 5, 1);"
            + " call('eu.lorrelia.fdaq.imagejext.MacroExtensions.selectAnyWindow', 'hidden'); return getTitle();"));
        assertEquals("", call("help", "getAllWindows"));
        table.close();
        image.close();
    }
}
