/*
 * Runs Keep Sharp Slices on stacks of flat planes in which chosen halves are replaced by noise. It
 * then checks that each half of the output matches the plane that was noisy there. The cases cover
 * a plain stack, a 32-bit copy with fractional values, a time series, every frame of a hyperstack
 * with process, and the error for a single image.
 */
package eu.lorrelia.fdaq.reduce;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Keep_Sharp_SlicesTest {

    /** Flat slices of value 10 x index, with noise on the left half of one slice and the right half of another. */
    private static ImagePlus stack(int channels, int slices, int frames, int leftSharp, int rightSharp) {
        ImagePlus image = IJ.createImage("stack", "8-bit black", 64, 32, channels, slices, frames);
        // A fixed seed makes the noise, and so each expected pixel, the same on every run.
        Random random = new Random(1);
        for (int i = 1 ; i <= image.getStackSize() ; i++) {
            ImageProcessor ip = image.getStack().getProcessor(i);
            // Plane i starts flat at 10 x i, so a flat pixel tells which plane it came from.
            ip.set(10 * i);
            for (int y = 0 ; y < 32 ; y++) for (int x = 0 ; x < 64 ; x++)
                if (i == leftSharp && x < 32 || i == rightSharp && x >= 32) ip.set(x, y, random.nextInt(256));
        }
        return image;
    }

    @Test
    void keepsTheSharpestSliceOfEachWindow() {
        ImagePlus image = stack(1, 5, 1, 2, 4);
        ImagePlus sharp = ImageJRunner.run("Keep Sharp Slices", image, "window=8 step=4");
        assertEquals("SHARP_stack", sharp.getTitle());
        assertEquals(1, sharp.getStackSize());
        // The left half is noisy only on slice 2 and the right half only on slice 4, so the single
        // output slice should match slice 2 at (10, 10) and slice 4 at (50, 20).
        assertEquals(image.getStack().getProcessor(2).get(10, 10), sharp.getProcessor().get(10, 10));
        assertEquals(image.getStack().getProcessor(4).get(50, 20), sharp.getProcessor().get(50, 20));
    }

    @Test
    void fractionalIntensitiesOfA32BitStack() {
        ImagePlus image = stack(1, 5, 1, 2, 4);
        IJ.run(image, "32-bit", "");
        // Dividing by 1000 leaves only values below 1, such as 0.02 for the flat part of plane 2.
        IJ.run(image, "Divide...", "value=1000 stack");
        ImagePlus sharp = ImageJRunner.run("Keep Sharp Slices", image, "window=8 step=4");
        assertEquals(image.getStack().getProcessor(2).getf(10, 10), sharp.getProcessor().getf(10, 10));
        assertEquals(image.getStack().getProcessor(4).getf(50, 20), sharp.getProcessor().getf(50, 20));
    }

    @Test
    void alongTimeAndForAllFrames() {
        ImagePlus series = stack(1, 1, 4, 3, 3);
        ImagePlus sharp = ImageJRunner.run("Keep Sharp Slices", series, "window=8 step=4");
        assertEquals(series.getStack().getProcessor(3).get(40, 10), sharp.getProcessor().get(40, 10));

        // slices 2 and 6 are sharp: slice 2 of frame 1, slice 3 of frame 2
        ImagePlus frames = stack(1, 3, 2, 2, 6);
        // With process set, each frame gets its own result, which gives one slice by two frames.
        ImagePlus all = ImageJRunner.run("Keep Sharp Slices", frames, "window=8 step=4 process");
        assertArrayEquals(new int[] { 64, 32, 1, 1, 2 }, all.getDimensions());
        assertEquals(frames.getStack().getProcessor(2).get(10, 10), all.getStack().getProcessor(1).get(10, 10));
        assertEquals(frames.getStack().getProcessor(6).get(50, 10), all.getStack().getProcessor(2).get(50, 10));
    }

    @Test
    void aSingleImageGivesItsError() {
        ImageJRunner.run("Keep Sharp Slices", IJ.createImage("single", "8-bit ramp", 20, 20, 1), "");
        assertEquals("This plugin requires a stack", IJ.getErrorMessage());
    }
}
