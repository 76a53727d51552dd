/*
 * Runs the Inside Outside Convex Hull Intensity command on a cube built so every expected sum can
 * be counted by hand, then reads the newest rows of the results table it fills. Channel 1 holds
 * the object to segment; channel 2 holds the intensities summed inside and outside the hull. Tests
 * cover the sums, volumes and their ratio, one row per channel for the All choices, and a dilated
 * hull with smoothing that leaves the input untouched. They also cover the errors for a single
 * image and a 32-bit one.
 */
package eu.lorrelia.fdaq.measure;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Inside_Outside_Convex_Hull_IntensityTest {

    private static final String TABLE = "Inside Outside Convex Hull Intensity";

    /** Channel 1: a 20x20x10 cube of 1000; channel 2: 7 in the cube, 3 in a 5x5 column outside it. */
    private static ImagePlus cube() {
        ImagePlus image = IJ.createImage("cube", "16-bit black", 40, 40, 2, 20, 1);
        for (int z = 1 ; z <= 20 ; z++) for (int y = 0 ; y < 40 ; y++) for (int x = 0 ; x < 40 ; x++) {
            // The cube spans x and y from 10 to 29 and slices 6 to 15, that is 20 x 20 x 10 = 4000
            // voxels; the corner column of 3 covers 5 x 5 pixels on all 20 slices, 1500 in all.
            boolean inCube = z >= 6 && z <= 15 && x >= 10 && x < 30 && y >= 10 && y < 30;
            if (inCube) image.getStack().getProcessor(image.getStackIndex(1, z, 1)).set(x, y, 1000);
            if (inCube) image.getStack().getProcessor(image.getStackIndex(2, z, 1)).set(x, y, 7);
            if (x < 5 && y < 5) image.getStack().getProcessor(image.getStackIndex(2, z, 1)).set(x, y, 3);
        }
        return image;
    }

    @Test
    void sumsTheIntensityInsideAndOutsideTheHull() {
        ImagePlus cube = cube();
        ImageJRunner.run(TABLE, cube, "segmentation=[Channel #1] quantification=[Channel #2] thresholding=Default dilation=0 smoothing=0 show_thresholded show_hull");
        ResultsTable table = ResultsTable.getResultsTable(TABLE);
        // Rows pile up across runs in the same table, so each check reads the last ones.
        int row = table.size() - 1;
        assertEquals("cube", table.getStringValue("Title", row));
        assertEquals(2, table.getValue("Channel", row));
        assertEquals(7 * 4000, table.getValue("Intensity Inside", row));
        assertEquals(3 * 25 * 20, table.getValue("Intensity Outside", row));
        assertEquals(4000, table.getValue("Volume Inside", row));
        assertEquals(40 * 40 * 20 - 4000, table.getValue("Volume Outside", row));
        // intensity per volume inside over intensity per volume outside
        assertEquals(28000.0 * 28000 / (1500 * 4000), table.getValue("Ratio", row), 1e-9);
        assertEquals(List.of("Thresholded_cube", "Mask_cube"), ImageJRunner.shown);
    }

    @Test
    void theHullVolumeDoesNotDependOnTheChannelsNorOnASmoothedCopy() {
        ImagePlus cube = cube();
        // All adds one row per channel, channel 1 before channel 2, and both report the same hull
        // volume of 4000.
        ImageJRunner.run(TABLE, cube, "segmentation=[Channel #1] quantification=All thresholding=Otsu dilation=0 smoothing=0");
        ResultsTable table = ResultsTable.getResultsTable(TABLE);
        int last = table.size() - 1;
        assertEquals(1, table.getValue("Channel", last - 1));
        assertEquals(4000, table.getValue("Volume Inside", last - 1));
        assertEquals(4000, table.getValue("Volume Inside", last));

        ImageJRunner.run(TABLE, cube, "segmentation=[Channel #1] quantification=[All but segmentation] thresholding=Default dilation=2 smoothing=1");
        table = ResultsTable.getResultsTable(TABLE);
        // All but segmentation adds only one row, the one for channel 2.
        assertEquals(last + 2, table.size());
        assertEquals(2, table.getValue("Channel", last + 1));
        // the dilated hull holds more of the image; the image itself is not smoothed
        assertTrue(table.getValue("Volume Inside", last + 1) > 4000);
        // A dilation of 2 pixels stays far from the corner column at x and y below 5, so only
        // zero-valued voxels join the hull and the inside sum stays 28000.
        assertEquals(7 * 4000, table.getValue("Intensity Inside", last + 1));
        assertEquals(1000, cube.getStack().getProcessor(cube.getStackIndex(1, 10, 1)).get(10, 10));
    }

    @Test
    void twoDimensionalAnd32BitImagesGiveTheirErrors() {
        ImageJRunner.run(TABLE, IJ.createImage("flat", "16-bit black", 20, 20, 1), "");
        assertEquals("This plugin requires a stack", IJ.getErrorMessage());
        ImageJRunner.run(TABLE, IJ.createImage("float", "32-bit black", 20, 20, 3), "");
        assertEquals("This plugin requires a 8-bit or 16-bit image", IJ.getErrorMessage());
    }
}
