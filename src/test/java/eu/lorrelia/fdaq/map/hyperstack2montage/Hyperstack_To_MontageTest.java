/*
 * Feeds a synthetic hyperstack to the Hyperstack To Montage command and reads pixels back to see
 * which plane landed in which cell. Every plane is filled with its own value 50 c + 10 z + t, so a
 * pixel of 112 names channel 2, slice 1, frame 2.
 */
package eu.lorrelia.fdaq.map.hyperstack2montage;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Hyperstack_To_MontageTest {

    /** 20x10 pixels, 3 channels, 4 slices, 2 frames; each plane holds 50 c + 10 z + t. */
    private static ImagePlus hyperstack() {
        ImagePlus image = IJ.createImage("hs", "8-bit composite-mode", 20, 10, 3, 4, 2);
        for (int c = 1 ; c <= 3 ; c++) for (int z = 1 ; z <= 4 ; z++) for (int t = 1 ; t <= 2 ; t++)
            image.getStack().getProcessor(image.getStackIndex(c, z, t)).set(50 * c + 10 * z + t);
        return image;
    }

    @Test
    void laysTheDepthOutAsAGrid() {
        ImagePlus montage = ImageJRunner.run("Hyperstack To Montage", hyperstack(), "title=grid montage=depth ratio=100 border=2");
        assertEquals("grid", montage.getTitle());
        // 4 cells of 20x10 with a 2 pixel border: 2 columns, 2 rows
        assertArrayEquals(new int[] { 46, 26, 3, 1, 2 }, montage.getDimensions());
        // At channel 2, frame 2, cells fill row by row: slice 1 at top left, slice 2 at x = 2 + 20
        // + 2 + 5 = 29, slice 3 on the second row at y = 19, and pixel (0, 0) lies in the border.
        montage.setPositionWithoutUpdate(2, 1, 2);
        assertEquals(50 * 2 + 10 + 2, montage.getProcessor().get(5, 5));
        assertEquals(50 * 2 + 20 + 2, montage.getProcessor().get(2 + 20 + 2 + 5, 5));
        assertEquals(50 * 2 + 30 + 2, montage.getProcessor().get(5, 2 + 10 + 2 + 5));
        assertEquals(0, montage.getProcessor().get(0, 0));
    }

    @Test
    void channelsToRgbKeepTheirColoursAndTheDefaultAxisIsTheLongest() {
        ImagePlus source = hyperstack();
        ImagePlus montage = ImageJRunner.run("Hyperstack To Montage", source, "title=rgb montage=channels ratio=300 border=0 convert");
        assertEquals(IJ.COMPOSITE, source.getDisplayMode());
        assertEquals(24, montage.getBitDepth());
        // Three channel cells of 20 pixels side by side make 60 x 10 with one RGB channel, keeping
        // 4 slices and 2 frames.
        assertArrayEquals(new int[] { 60, 10, 1, 4, 2 }, montage.getDimensions());
        // channels 1, 2, 3 of a composite: red, green, blue
        assertEquals(61 << 16, montage.getProcessor().get(5, 5) & 0xffffff);
        assertEquals(111 << 8, montage.getProcessor().get(25, 5) & 0xffffff);
        assertEquals(161, montage.getProcessor().get(45, 5) & 0xffffff);

        ImagePlus byDefault = ImageJRunner.run("Hyperstack To Montage", hyperstack(), "title=default ratio=100 border=0");
        // With no montage option, the 4 slices, more than the 3 channels or 2 frames, form a 2 x 2
        // grid of 40 x 20.
        assertArrayEquals(new int[] { 40, 20, 3, 1, 2 }, byDefault.getDimensions());
        ImagePlus frames = IJ.createImage("frames", "8-bit black", 20, 10, 2, 1, 3);
        // Here the 3 frames outnumber the 2 channels and 1 slice, so frames are laid out and 1
        // remains.
        assertEquals(1, ImageJRunner.run("Hyperstack To Montage", frames, "title=t ratio=100 border=0").getNFrames());
    }
}
