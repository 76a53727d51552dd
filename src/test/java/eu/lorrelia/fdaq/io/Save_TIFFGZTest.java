/*
 * Runs the Save TIFFGZ command through ImageJRunner, then gunzips the written file and reopens it
 * as a TIFF to compare stack size, pixels and calibration with the source. The save option is
 * tried as a full file path, as a folder and as a bare file name. In each case the file on disk
 * carries .gz after the name that was given or derived.
 */
package eu.lorrelia.fdaq.io;

import eu.lorrelia.fdaq.ImageJRunner;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Save_TIFFGZTest {

    private static ImagePlus gunzipAndOpen(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file.toFile()))) {
            return new Opener().openTiff(in, "gunzipped.tif");
        }
    }

    @Test
    void savesAStackAsGzippedTiff(@TempDir Path folder) throws IOException {
        ImagePlus stack = IJ.createImage("stack", "16-bit ramp", 30, 20, 4);
        // The slice index counts from 0 here, so the changed voxel sits on slice 3, which is the
        // slice compared after reopening.
        stack.getStack().setVoxel(3, 4, 2, 1234);
        stack.getCalibration().pixelWidth = 0.25;
        stack.getCalibration().pixelDepth = 2;
        stack.getCalibration().setUnit("mm");
        ImageJRunner.run("Save TIFFGZ", stack, "save=" + folder.resolve("saved.tif"));

        ImagePlus opened = gunzipAndOpen(folder.resolve("saved.tif.gz"));
        assertEquals(4, opened.getStackSize());
        assertArrayEquals((short[]) stack.getStack().getPixels(3), (short[]) opened.getStack().getPixels(3));
        assertEquals(0.25, opened.getCalibration().pixelWidth, 1e-9);
        assertEquals(2, opened.getCalibration().pixelDepth, 1e-9);
        assertEquals("mm", opened.getCalibration().getUnit());
        // After saving, the source image takes the written file's name as its title.
        assertEquals("saved.tif.gz", stack.getTitle());
    }

    @Test
    void aFolderKeepsTheImageTitle(@TempDir Path folder) throws IOException {
        ImagePlus slice = IJ.createImage("slice", "8-bit ramp", 30, 20, 1);
        // Given only a folder, the file is named from the image title, so slice becomes
        // slice.tif.gz inside it.
        ImageJRunner.run("Save TIFFGZ", slice, "save=" + folder);
        assertArrayEquals((byte[]) slice.getProcessor().getPixels(), (byte[]) gunzipAndOpen(folder.resolve("slice.tif.gz")).getProcessor().getPixels());
    }

    @Test
    void aBareFileNameGoesToTheWorkingFolder() throws IOException {
        // A bare name resolves against the working folder, and the finally block deletes that file
        // so no run leaves it behind, even when an assertion fails.
        Path saved = Path.of("bare-name.tif.gz").toAbsolutePath();
        try {
            ImagePlus slice = IJ.createImage("slice", "8-bit ramp", 30, 20, 1);
            ImageJRunner.run("Save TIFFGZ", slice, "save=bare-name.tif");
            assertEquals("bare-name.tif.gz", slice.getTitle());
            assertArrayEquals((byte[]) slice.getProcessor().getPixels(), (byte[]) gunzipAndOpen(saved).getProcessor().getPixels());
        } finally {
            Files.deleteIfExists(saved);
        }
    }
}
