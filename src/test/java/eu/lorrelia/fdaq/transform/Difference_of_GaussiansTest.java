/*
 * Runs the Difference of Gaussians command on 16-bit images holding a bright disc, and checks the
 * new 32-bit result named DoG_ plus the source title. The cases cover a single image and a stack
 * filtered in 2D and in 3D. They also cover the current slice and frame of a hyperstack against
 * all of them, and the old command name.
 */
package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Difference_of_GaussiansTest {

    /** A disc of 8 pixels on the given slices of a (channels, slices, frames) hyperstack. */
    private static ImagePlus discs(String title, int channels, int slices, int frames, int... stackIndices) {
        ImagePlus image = IJ.createImage(title, "16-bit black", 48, 48, channels, slices, frames);
        // Pixels within distance 4 of (20, 20), since 4 x 4 = 16, are set to 1000 on each listed
        // stack index.
        for (int index : stackIndices) for (int y = 0 ; y < 48 ; y++) for (int x = 0 ; x < 48 ; x++)
            if ((x - 20) * (x - 20) + (y - 20) * (y - 20) <= 16) image.getStack().getProcessor(index).set(x, y, 1000);
        return image;
    }

    @Test
    void filtersA2DImageIntoANew32BitImage() {
        ImagePlus dog = ImageJRunner.run("Difference of Gaussians...", discs("disc", 1, 1, 1, 1), "object_size=8");
        assertEquals("DoG_disc", dog.getTitle());
        assertEquals(32, dog.getBitDepth());
        assertTrue(dog.getProcessor().getf(20, 20) > 10);
        assertEquals(0, dog.getProcessor().getf(45, 45));
        // A minimum of 0 means the result holds no negative value, and the far corner stays at
        // exactly 0.
        assertEquals(0, dog.getProcessor().getMin());
    }

    @Test
    void stacksIn3DAndHyperstacksForTheCurrentSliceAndFrame() {
        ImagePlus stack = discs("stack", 1, 9, 1, 5);
        ImagePlus dog3d = ImageJRunner.run("Difference of Gaussians...", stack, "object_size=8 do_3d process_slices");
        assertEquals(9, dog3d.getStackSize());
        // in 3D the disc spreads to the next slices, in 2D it does not
        assertTrue(dog3d.getStack().getProcessor(4).getf(20, 20) > 0);
        ImagePlus dog2d = ImageJRunner.run("Difference of Gaussians...", stack, "object_size=8 process_slices");
        assertEquals(0, dog2d.getStack().getProcessor(4).getf(20, 20));
        assertTrue(dog3d.getStack().getProcessor(5).getf(20, 20) < dog2d.getStack().getProcessor(5).getf(20, 20));

        // With 2 channels and 3 slices, index 10 = (2 - 1) x 6 + (2 - 1) x 2 + 2 is channel 2,
        // slice 2, frame 2, the position set next.
        ImagePlus hyperstack = discs("hyperstack", 2, 3, 2, 10);
        hyperstack.setPositionWithoutUpdate(2, 2, 2);
        ImagePlus current = ImageJRunner.run("Difference of Gaussians...", hyperstack, "object_size=8");
        // Without the process flags only the current slice and frame are filtered, for both
        // channels.
        assertArrayEquals(new int[] { 48, 48, 2, 1, 1 }, current.getDimensions());
        assertTrue(current.getStack().getProcessor(2).getf(20, 20) > 0);
        assertEquals(0, current.getStack().getProcessor(1).getf(20, 20));
        ImagePlus all = ImageJRunner.run("Difference of Gaussians...", hyperstack, "object_size=8 process_slices process_time");
        assertArrayEquals(new int[] { 48, 48, 2, 3, 2 }, all.getDimensions());
    }

    @Test
    void theOldCommandLogsTheMoveAndFilters() {
        // The \Clear message empties the Log window, so the check sees only this run's message.
        IJ.log("\\Clear");
        ImagePlus dog = ImageJRunner.run("Difference of Gaussians", discs("old", 1, 1, 1, 1), "object_size=8");
        assertTrue(IJ.getLog().contains("New name: Difference of Gaussians..."));
        assertEquals("DoG_old", dog.getTitle());
    }
}
