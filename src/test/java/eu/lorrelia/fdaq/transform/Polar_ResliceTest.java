package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Roi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Polar_ResliceTest {

    /** Each pixel holds 100 x its slice plus its distance to (50, 40). */
    private static ImagePlus rings() {
        // 101 x 81 makes (50, 40) the centre pixel.
        ImagePlus image = IJ.createImage("rings", "32-bit black", 101, 81, 3);
        for (int z = 1 ; z <= 3 ; z++) for (int y = 0 ; y < 81 ; y++) for (int x = 0 ; x < 101 ; x++)
            image.getStack().getProcessor(z).setf(x, y, (float) (100 * z + Math.hypot(x - 50, y - 40)));
        return image;
    }

    @Test
    void reslicesTheStackAroundTheLine() {
        ImagePlus image = rings();
        image.setRoi(new Line(50, 40, 80, 40));
        // angles sets the width (90 columns) and radius sets the height (30 rows). slice_all keeps
        // all 3 slices.
        ImagePlus polar = ImageJRunner.run("Polar Reslice", image, "angles=90 center_x=50 center_y=40 radius=30 slice_all");
        assertTrue(polar.getTitle().startsWith("Polar of rings"));
        assertEquals(90, polar.getWidth());
        assertEquals(30, polar.getHeight());
        assertEquals(3, polar.getStackSize());
        // one row per radius step, the same along every angle
        for (int angle : new int[] { 0, 22, 45, 67 }) assertEquals(210, polar.getStack().getProcessor(2).getf(angle, 10), 0.5);
        // Slice 3, row 29: 300 + 29 = 329.
        assertEquals(329, polar.getStack().getProcessor(3).getf(5, 29), 0.5);
    }

    @Test
    void theFirstColumnFollowsAnAngledLine() {
        // values grow with x: a line pointing down from (50, 40) reads x = 50 all along
        ImagePlus ramp = IJ.createImage("ramp", "32-bit ramp", 101, 81, 1);
        ramp.setRoi(new Line(50, 40, 50, 70));
        // With 8 angles the columns are 45° apart, so column 2 is a quarter turn from the line.
        // Row 20 along the downward line is (50, 40 + 20).
        ImagePlus polar = ImageJRunner.run("Polar Reslice", ramp, "angles=8 center_x=50 center_y=40 radius=30");
        assertEquals(30, polar.getHeight());
        assertEquals(ramp.getProcessor().getf(50, 60), polar.getProcessor().getf(0, 20), 1e-3);
        // a quarter turn on, clockwise as shown: to the left of the centre
        assertEquals(ramp.getProcessor().getf(30, 40), polar.getProcessor().getf(2, 20), 1e-3);
    }

    @Test
    void withoutSelectionTheCentreAndTheCurrentSlice() {
        ImagePlus polar = ImageJRunner.run("Polar Reslice", rings(), "angles=36");
        assertEquals(36, polar.getWidth());
        // from the centre (50, 40) to the farthest corner
        assertEquals(Math.round(Math.hypot(50, 40)), polar.getHeight());
        // Without slice_all, only the current slice (slice 1) is resliced.
        assertEquals(1, polar.getStackSize());
        // Slice 1 at distance 20: 100 + 20 = 120.
        assertEquals(120, polar.getProcessor().getf(0, 20), 0.5);
    }

    @Test
    void aSelectionThatIsNotALineGivesItsError() {
        ImagePlus image = rings();
        image.setRoi(new Roi(10, 10, 20, 20));
        ImageJRunner.run("Polar Reslice", image, "angles=36");
        assertEquals("ROI must be a line", IJ.getErrorMessage());
    }
}
