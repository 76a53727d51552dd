/*
 * Tests the "Ultimate Points 3D" command, run through ImageJRunner on binary balls drawn by a
 * helper. The tests check that each ball gives one row of the results table, with position and
 * distance value, and that the image is rewritten to show the points. Overlapping balls, and balls
 * whose centres share a hash code, still give one point each. All channels and frames of a
 * hyperstack are processed only when the macro key is given. Each run is checked by reading
 * ResultsTable.getResultsTable(), the system results table, right after it.
 */
package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Ultimate_Points_3DTest {

    /** Draws a ball of the given radius into the binary hyperstack at (c, t). */
    private static void ball(ImagePlus image, int c, int t, int cx, int cy, int cz, int r) {
        // The loop counts z from 0 but asks getStackIndex for z + 1, because ImageJ positions are
        // 1-based. A voxel is set when its squared distance to the centre, in voxels, is at most
        // r². For r = 6 at (11, 14, 4), (17, 14, 4) has 36 and is set; (18, 14, 4) has 49 and is
        // not.
        for (int z = 0 ; z < image.getNSlices() ; z++) for (int y = 0 ; y < image.getHeight() ; y++) for (int x = 0 ; x < image.getWidth() ; x++)
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz) <= r * r)
                image.getStack().getProcessor(image.getStackIndex(c, z + 1, t)).set(x, y, 255);
    }

    @Test
    void listsOnePointPerBallAndShowsThem() {
        ImagePlus image = IJ.createImage("balls", "8-bit black", 40, 30, 9);
        // Ball one reaches x = 17 and ball two starts at x = 25 - 4 = 21, so they stay apart.
        ball(image, 1, 1, 11, 14, 4, 6);
        ball(image, 1, 1, 25, 14, 4, 4);
        ImageJRunner.run("Ultimate Points 3D", image, "");
        ResultsTable results = ResultsTable.getResultsTable();
        assertEquals(2, results.size());
        assertEquals("x,y,slice,value", String.join(",", results.getHeadings()));
        assertEquals(11, results.getValue("x", 0));
        // The slice column holds 4, the same 0-based z the helper took and that getVoxel uses
        // below.
        assertEquals(4, results.getValue("slice", 0));
        // At the centre the value is close to the radius, 6.
        assertEquals(6, results.getValue("value", 0), 0.5);
        assertEquals(25, results.getValue("x", 1));
        // the image now shows the points, valued by their distance
        assertEquals(Math.ceil(results.getValue("value", 0)), image.getStack().getVoxel(11, 14, 4));
        assertEquals(0, image.getStack().getVoxel(12, 14, 4));
    }

    @Test
    void touchingBallsAndBallsAlikeKeepAPointEach() {
        // overlapping balls: the distance falls in small steps from one centre to the other
        ImagePlus touching = IJ.createImage("touching", "8-bit black", 40, 30, 13);
        // Ball one reaches x = 18 and ball two starts at x = 17, so together they form one
        // connected object.
        ball(touching, 1, 1, 12, 15, 6, 6);
        ball(touching, 1, 1, 22, 15, 6, 5);
        ImageJRunner.run("Ultimate Points 3D", touching, "");
        ResultsTable results = ResultsTable.getResultsTable();
        assertEquals(2, results.size());
        assertEquals(12, results.getValue("x", 0));
        assertEquals(22, results.getValue("x", 1));

        // equal balls at (10, 40) and (11, 9): their centres give the same hash code
        ImagePlus alike = IJ.createImage("alike", "8-bit black", 30, 60, 13);
        // The balls span y 35..45 and 4..14 and do not touch.
        ball(alike, 1, 1, 10, 40, 6, 5);
        ball(alike, 1, 1, 11, 9, 6, 5);
        ImageJRunner.run("Ultimate Points 3D", alike, "");
        assertEquals(2, ResultsTable.getResultsTable().size());
    }

    @Test
    void allChannelsAndFramesOfAHyperstack() {
        // The image has 2 channels, 5 slices and 2 frames. Each (c, t) gets a ball at x = 5 + 8c,
        // y = 5 + 8t, so the balls are x 13 or 21 and y 13 or 21.
        ImagePlus image = IJ.createImage("hyperstack", "8-bit black", 30, 30, 2, 5, 2);
        for (int c = 1 ; c <= 2 ; c++) for (int t = 1 ; t <= 2 ; t++) ball(image, c, t, 5 + 8 * c, 5 + 8 * t, 2, 3);
        ImageJRunner.run("Ultimate Points 3D", image, "process process_0");
        ResultsTable results = ResultsTable.getResultsTable();
        assertEquals(4, results.size());
        assertEquals("x,y,channel,slice,frame,value", String.join(",", results.getHeadings()));
        for (int row = 0 ; row < 4 ; row++) {
            // The channel and frame columns are 0-based: channel 0 gives x = 5 + 8 × 1 = 13.
            assertEquals(5 + 8 * (results.getValue("channel", row) + 1), results.getValue("x", row));
            assertEquals(5 + 8 * (results.getValue("frame", row) + 1), results.getValue("y", row));
        }
        // both checkboxes share the macro key "process process_0": without it, only the current channel and frame
        ImagePlus again = IJ.createImage("hyperstack", "8-bit black", 30, 30, 2, 5, 2);
        for (int c = 1 ; c <= 2 ; c++) for (int t = 1 ; t <= 2 ; t++) ball(again, c, t, 5 + 8 * c, 5 + 8 * t, 2, 3);
        // The position is set to channel 2, slice 1, frame 2, which the results then report as
        // channel 1 and frame 1.
        again.setPositionWithoutUpdate(2, 1, 2);
        ImageJRunner.run("Ultimate Points 3D", again, "");
        results = ResultsTable.getResultsTable();
        assertEquals(1, results.size());
        assertEquals(1, results.getValue("channel", 0));
        assertEquals(1, results.getValue("frame", 0));
    }

    @Test
    void nonBinaryImageGivesItsErrorAndTheOldCommandStillRuns() {
        // An 8-bit ramp holds values other than 0 and 255.
        ImageJRunner.run("Ultimate Points 3D", IJ.createImage("ramp", "8-bit ramp", 20, 20, 3), "");
        assertEquals("8-bit binary (0 and 255 only) image required.", IJ.getErrorMessage());
        ImagePlus image = IJ.createImage("ball", "8-bit black", 20, 20, 7);
        ball(image, 1, 1, 10, 10, 3, 3);
        // The older command name runs too: one ball gives one row.
        ImageJRunner.run("Ultimate Points (3D)", image, "");
        assertEquals(1, ResultsTable.getResultsTable().size());
    }
}
