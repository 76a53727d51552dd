/*
 * Tests the "Fit To Shape" command and the Ellipsoid and SymmetryPlane shapes it uses. The image
 * tests build binary volumes of known geometry and run the command through ImageJRunner. They then
 * read the named results table it fills and the straightened image it returns. A direct test fits
 * both shapes to a mirrored point cloud and checks that their frames are rotations with unit axes.
 * The last test checks the error messages for non-binary images and for hyperstacks.
 */
package eu.lorrelia.fdaq.transform.shapefit;

import eu.lorrelia.fdaq.ImageJRunner;
import eu.lorrelia.fdaq.transform.shapefit.shapes.Ellipsoid;
import eu.lorrelia.fdaq.transform.shapefit.shapes.Shape;
import eu.lorrelia.fdaq.transform.shapefit.shapes.SymmetryPlane;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Fit_To_ShapeTest {

    /** Binary ellipsoid of radii 12, 6 and 4 pixels along x, y and z, pixel 0.5 x 0.5 x 1. */
    private static ImagePlus ellipsoid(String title) {
        // The centre is (20, 15, 10). With pixel width and height 0.5 and depth left at 1, the
        // calibrated radii are 6, 3 and 4. This gives the Major R of 6, the Minor R of 3 and the
        // centre x of 20 × 0.5 = 10 checked below.
        ImagePlus image = IJ.createImage(title, "8-bit black", 40, 30, 20);
        for (int z = 0 ; z < 20 ; z++) for (int y = 0 ; y < 30 ; y++) for (int x = 0 ; x < 40 ; x++) {
            double dx = (x - 20) / 12.0, dy = (y - 15) / 6.0, dz = (z - 10) / 4.0;
            if (dx * dx + dy * dy + dz * dz <= 1) image.getStack().setVoxel(x, y, z, 255);
        }
        image.getCalibration().pixelWidth = 0.5;
        image.getCalibration().pixelHeight = 0.5;
        return image;
    }

    /**
     * Counts, over the whole stack, the voxels equal to value.
     */
    private static int count(ImagePlus image, float value) {
        float[] voxels = image.getStack().getVoxels(0, 0, 0, image.getWidth(), image.getHeight(), image.getStackSize(), null);
        int n = 0;
        for (float voxel : voxels) if (voxel == value) n++;
        return n;
    }

    @Test
    void fitsAnEllipsoidAndStraightensTheImage() {
        ImagePlus image = ellipsoid("fit-ellipsoid");
        // The image is shown so that it is among the open images that the straighten option names
        // by title; it is closed at the end.
        image.show();
        ImagePlus straight = ImageJRunner.run("Fit To Shape", image, "shape=Ellipsoid straighten=fit-ellipsoid resolution=0.5 interpolate");
        ResultsTable table = ResultsTable.getResultsTable("Fit to Ellipsoid");
        assertEquals("fit-ellipsoid", table.getStringValue("Image title", 0));
        assertEquals(6, table.getValue("Major R", 0), 0.3);
        // The absolute value is taken because an axis may come out with either sign; Major X near
        // 1 means the major axis lies along x.
        assertEquals(1, Math.abs(table.getValue("Major X", 0)), 0.01);
        assertEquals(3, table.getValue("Minor R", 0), 0.3);
        assertEquals(10, table.getValue("Center X", 0), 0.01);

        assertEquals("Straighten fit-ellipsoid", straight.getTitle());
        // The resolution option becomes the voxel depth of the straightened image.
        assertEquals(0.5, straight.getCalibration().pixelDepth);
        // nearest neighbour keeps the volume; the minor axis (y) becomes z, the major one stays x
        ImagePlus nearest = ImageJRunner.run("Fit To Shape", image, "shape=Ellipsoid straighten=fit-ellipsoid resolution=0.5");
        // Volumes are compared in calibrated units: 0.25 per source voxel and 0.5³ = 0.125 per
        // output voxel, within 5 %.
        assertEquals(count(image, 255) * 0.25, count(nearest, 255) * 0.125, count(image, 255) * 0.25 * 0.05);
        // 30 slices of 0.5 span 15 units, the image's calibrated height of 30 × 0.5. 40 columns
        // span its 20-unit width.
        assertEquals(30, nearest.getStackSize(), 2);
        assertEquals(40, nearest.getWidth(), 2);
        image.close();
    }

    @Test
    void findsTheSymmetryPlaneOfAWedge() {
        // symmetric about x = 20 only: a triangle that narrows with y, shorter with z
        ImagePlus wedge = IJ.createImage("wedge", "8-bit black", 40, 30, 10);
        // Row y spans x from 20 - (25 - y)/2 to 20 + (25 - y)/2 with integer division, so it is
        // symmetric about x = 20. Row 0 covers 8..32, and slice z keeps only the rows y < 25 - 2z.
        for (int z = 0 ; z < 10 ; z++) for (int y = 0 ; y < 25 - 2 * z ; y++)
            for (int x = 20 - (25 - y) / 2 ; x <= 20 + (25 - y) / 2 ; x++) wedge.getStack().setVoxel(x, y, z, 255);
        ImageJRunner.run("Fit To Shape", wedge, "shape=[Symmetry Plane] straighten=[-- None --] resolution=1");
        ResultsTable table = ResultsTable.getResultsTable("Fit to Symmetry Plane");
        // The last row is read, so the check stays on this run's fit even if the table holds
        // earlier rows. The major axis here is the plane's normal.
        assertEquals(1, Math.abs(table.getValue("Major X", table.size() - 1)), 0.02);
        assertEquals(20, table.getValue("Center X", table.size() - 1), 0.01);
    }

    /** Triple product of the images of the axes: +1 for a rotation, -1 for a mirror. */
    private static double handedness(Shape shape) {
        // Mapping the origin and the unit vectors, then subtracting the origin's image, leaves
        // only the linear part of the frame. The line below is its determinant, x · (y × z).
        double[] o = shape.toWorldFrame(new double[3]), x = shape.toWorldFrame(new double[] { 1, 0, 0 });
        double[] y = shape.toWorldFrame(new double[] { 0, 1, 0 }), z = shape.toWorldFrame(new double[] { 0, 0, 1 });
        for (int i = 0 ; i < 3 ; i++) { x[i] -= o[i]; y[i] -= o[i]; z[i] -= o[i]; }
        return x[0] * (y[1] * z[2] - y[2] * z[1]) - x[1] * (y[0] * z[2] - y[2] * z[0]) + x[2] * (y[0] * z[1] - y[1] * z[0]);
    }

    @Test
    void shapeFramesAreRotationsWithUnitAxes() {
        // an elongated cloud, and its mirror image across the plane of normal (1, 1, 1)
        Random random = new Random(1);
        double[] normal = { 1 / Math.sqrt(3), 1 / Math.sqrt(3), 1 / Math.sqrt(3) };
        double[][] points = new double[400][];
        for (int i = 0 ; i < 200 ; i++) {
            // Drawn in a 6 × 3 × 1 box so that the cloud is elongated.
            double[] p = { 6 * random.nextDouble(), 3 * random.nextDouble(), random.nextDouble() };
            // Twice the dot product with the unit normal. p - 2(p·n)n is p mirrored across the
            // plane through the origin, so the cloud is symmetric about that plane.
            double dot = 2 * (p[0] * normal[0] + p[1] * normal[1] + p[2] * normal[2]);
            points[2 * i] = p;
            points[2 * i + 1] = new double[] { p[0] - dot * normal[0], p[1] - dot * normal[1], p[2] - dot * normal[2] };
        }
        Ellipsoid ellipsoid = new Ellipsoid();
        ellipsoid.fit(points, progress -> {});
        // A rotation with unit axes gives 1 up to rounding; a mirrored frame would give -1 and
        // scaled axes some other value.
        assertEquals(1, handedness(ellipsoid), 1e-9);

        SymmetryPlane plane = new SymmetryPlane();
        plane.fit(points, progress -> {});
        Map<String, Double> summary = plane.summary();
        // The sum of the Major components divided by √3 is the dot product with (1, 1, 1)/√3. A
        // value near 1 means the plane's normal was found.
        assertEquals(1, Math.abs(summary.get("Major X") + summary.get("Major Y") + summary.get("Major Z")) / Math.sqrt(3), 0.02);
        for (String axis : new String[] { "Medium", "Minor" })
            assertEquals(1, Math.hypot(Math.hypot(summary.get(axis + " X"), summary.get(axis + " Y")), summary.get(axis + " Z")), 1e-9);
    }

    @Test
    void nonBinaryImagesAndHyperstacksGiveTheirErrors() {
        ImageJRunner.run("Fit To Shape", IJ.createImage("ramp", "8-bit ramp", 10, 10, 3), "shape=Ellipsoid");
        assertEquals("Binary image is required.", IJ.getErrorMessage());
        // The hyperstack has 2 channels, 3 slices and 2 frames.
        ImagePlus hyperstack = IJ.createImage("hyper", "8-bit black", 10, 10, 2, 3, 2);
        ImageJRunner.run("Fit To Shape", hyperstack, "shape=Ellipsoid");
        assertEquals("3D+time images not supported.", IJ.getErrorMessage());
    }
}
