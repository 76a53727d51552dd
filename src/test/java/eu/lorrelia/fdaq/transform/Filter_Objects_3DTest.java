/*
 * Runs Filter Objects 3D on a binary stack of three objects of 4, 18 and 75 voxels, and counts the
 * voxels left at 255 for each way of setting the threshold and each comparison rule. Voxels
 * measure 0.5 x 0.5 x 2, so a volume in units is half the voxel count. It also checks that a
 * non-binary image and an n-th object out of range return the input image with an error.
 */
package eu.lorrelia.fdaq.transform;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class Filter_Objects_3DTest {

    /** Objects of 4, 18 and 75 voxels; the last two touch only by an edge, not a face. */
    private static ImagePlus objects() {
        ImagePlus image = IJ.createImage("objects", "8-bit black", 40, 40, 5);
        ImageStack stack = image.getStack();
        fill(stack, 1, 1, 1, 2, 2, 1);
        fill(stack, 10, 10, 1, 3, 3, 2);
        // Object 2 ends at (12, 12) on slice 2 and object 3 starts at (13, 13) on slice 3, so they
        // meet only diagonally and are counted as two objects.
        fill(stack, 13, 13, 3, 5, 5, 3);
        image.getCalibration().pixelWidth = 0.5;
        image.getCalibration().pixelHeight = 0.5;
        image.getCalibration().pixelDepth = 2;
        return image;
    }

    private static void fill(ImageStack stack, int x, int y, int z, int width, int height, int depth) {
        // Slices are given from 1 while setVoxel counts z from 0.
        for (int k = z ; k < z + depth ; k++) for (int j = y ; j < y + height ; j++) for (int i = x ; i < x + width ; i++)
            stack.setVoxel(i, j, k - 1, 255);
    }

    private static int keptVoxels(String options) {
        ImagePlus result = ImageJRunner.run("Filter Objects 3D", objects(), options);
        assertEquals(8, result.getBitDepth());
        float[] voxels = result.getStack().getVoxels(0, 0, 0, 40, 40, 5, null);
        int kept = 0;
        for (float voxel : voxels) if (voxel == 255) kept++;
        return kept;
    }

    @Test
    void keepsTheTwoBiggestObjects() {
        // The 2nd biggest object has 18 voxels, so keeping at least 18 leaves the 18 and the 75.
        assertEquals(18 + 75, keptVoxels("compute=[Biggest n-th object (1-...)] value=2 filtering=[Keep ≥ threshold]"));
    }

    @Test
    void everyThresholdAndComparisonRule() {
        // Half of 75 is 37.5, and only the 75-voxel object lies above it.
        assertEquals(75, keptVoxels("compute=[Fraction of the biggest (0-1)] value=0.5 filtering=[Keep > threshold]"));
        // The 2nd smallest object has 18 voxels, and only the 4-voxel object lies below it.
        assertEquals(4, keptVoxels("compute=[Smallest n-th object (1-...)] value=2 filtering=[Keep < threshold]"));
        assertEquals(4 + 18, keptVoxels("compute=[Absolute voxel count] value=18 filtering=[Keep ≤ threshold]"));
        // 18 voxels of 0.5 x 0.5 x 2 = 9 units
        assertEquals(18, keptVoxels("compute=[Absolute physical volume] value=9 filtering=[Keep = threshold]"));
    }

    @Test
    void nonBinaryImageAndAMissingNthObjectGiveTheirErrors() {
        ImagePlus ramp = IJ.createImage("ramp", "8-bit ramp", 20, 20, 1);
        assertSame(ramp, ImageJRunner.run("Filter Objects 3D", ramp, "compute=[Absolute voxel count] value=1 filtering=[Keep > threshold]"));
        assertEquals("Image must be binary", IJ.getErrorMessage());
        // the dialog's default value 0, and a rank past the 3 objects
        ImagePlus image = objects();
        assertSame(image, ImageJRunner.run("Filter Objects 3D", image, "compute=[Biggest n-th object (1-...)] value=0 filtering=[Keep > threshold]"));
        assertEquals("The n-th object must be between 1 and 3", IJ.getErrorMessage());
        assertSame(image, ImageJRunner.run("Filter Objects 3D", image, "compute=[Smallest n-th object (1-...)] value=4 filtering=[Keep > threshold]"));
        assertEquals("The n-th object must be between 1 and 3", IJ.getErrorMessage());
    }
}
