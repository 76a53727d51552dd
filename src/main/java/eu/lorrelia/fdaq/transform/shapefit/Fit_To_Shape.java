/*
 * Fits a shape chosen by name to the foreground voxels of the active binary 3D image and appends
 * the shape's summary values to a results table. It can also resample another open image into the
 * fitted shape's frame. run validates the image, collects calibrated {z, y, x} points through
 * getCoordinates, creates the shape with getShape and fits it. To straighten, transformHyperstack
 * splits the chosen image into one 3D volume per channel and frame. transform then sizes an output
 * grid from the transformed bounding box and fills it in batches through transformBatch, which
 * maps each output voxel back with toWorldFrame and samples it by nearest neighbour or trilinear
 * interpolation.
 */
package eu.lorrelia.fdaq.transform.shapefit;

import eu.lorrelia.fdaq.transform.shapefit.shapes.Ellipsoid;
import eu.lorrelia.fdaq.transform.shapefit.shapes.Shape;
import eu.lorrelia.fdaq.transform.shapefit.shapes.SymmetryPlane;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fit_To_Shape implements PlugIn {
    public static final String PLUGIN_NAME = "Fit to Shape";

    public static final String
        SHAPE_ELLIPSOID = "Ellipsoid",
        SHAPE_SYMMETRY_PLANE = "Symmetry Plane";
    /**
     * Order of the dialog choices, with the first as default; getShape must recognise every name
     * listed here.
     */
    public static final String[] SHAPES_3D = { SHAPE_ELLIPSOID, SHAPE_SYMMETRY_PLANE };

    private static final String
        ERROR_NON_BINARY_IMAGE = "Binary image is required.",
        ERROR_HYPERSTACK_IMAGE = "3D+time images not supported.",
        ERROR_NO_SHAPE_WITH_THAT_NAME = "Shape '%s' is not valid.",
        ERROR_NOT_ENOUGH_POINTS = "Shape '%s' requires at least %d points.",
        ERROR_INCORRECT_NUMBER_OF_DIMENSIONS = "Shape '%s' requires exactly %d dimensions, got %d.";

    /**
     * Largest edge, in output voxels, of one block written by transform; e.g. a 2500-wide output
     * is filled in ceil(2500 / 1000) = 3 column batches.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Gates every IJ status and progress call made by this class so callers can run it silently;
     * the constructor sets it to true.
     */
    private boolean progressVisible;

    public Fit_To_Shape() {
        progressVisible = true;
    }

    @Override
    public void run(String arg) {
        ImagePlus image = IJ.getImage();

        if (!isBinary(image)) {
            IJ.error(ERROR_NON_BINARY_IMAGE);
            return;
        }

        if (image.isHyperStack()) {
            IJ.error(ERROR_HYPERSTACK_IMAGE);
            return;
        }

        int[] imageIndices = WindowManager.getIDList();
        // getIDList returns null when no image window is open, so an empty array keeps the
        // indexing below uniform.
        if (imageIndices == null) imageIndices = new int[0];
        // The "None" entry goes after all open images, so a chosen index equal to
        // imageIndices.length means there is no image to straighten.
        int i = 0, noneIndex = imageIndices.length;
        String[] imageNames = new String[imageIndices.length + 1];
        imageNames[noneIndex] = "-- None --";
        for (; i < imageIndices.length ; i++) {
            ImagePlus openImage = WindowManager.getImage(imageIndices[i]);
            imageNames[i] = openImage == null ? "[#"+imageIndices[i]+"]" : openImage.getTitle();
        }

        Calibration calibration = image.getCalibration();
        // The default resolution is the smallest calibrated voxel side, so the resampled image is
        // no coarser than the source along any axis.
        double minimumSize = Math.min(calibration.pixelDepth, Math.min(calibration.pixelHeight, calibration.pixelWidth));

        GenericDialog dialog = new GenericDialog(PLUGIN_NAME + "...");
        dialog.addChoice("Shape: ", SHAPES_3D, SHAPES_3D[0]);
        dialog.addChoice("Straighten:", imageNames, imageNames[noneIndex]);
        dialog.addNumericField("Resolution:", minimumSize, 6, 12, calibration.getUnits());
        dialog.addCheckbox("Interpolate", true);

        dialog.showDialog();
        if (dialog.wasCanceled()) return;

        String shapeName = dialog.getNextChoice();
        // GenericDialog hands back values per field type in the order they were added, so reading
        // the checkbox before the number still matches the dialog.
        int sourceImageIndex = dialog.getNextChoiceIndex();
        boolean interpolate = dialog.getNextBoolean();
        double resolution = dialog.getNextNumber();
        // Output sizes are divided by the resolution, so a zero or negative value falls back to 1.
        if (resolution <= 0) resolution = 1;

        ImagePlus sourceImage = null;
        if (sourceImageIndex < imageIndices.length) sourceImage = WindowManager.getImage(imageIndices[sourceImageIndex]);

        Shape shape = getShape(shapeName);
        if (shape == null) {
            IJ.error(String.format(ERROR_NO_SHAPE_WITH_THAT_NAME, shapeName));
            return;
        }

        // Points are calibrated {z, y, x} triples; the count check comes first, so points[0] below
        // exists whenever the shape needs at least one point.
        final double[][] points = getCoordinates(image);
        if (points.length < shape.getMinimumNumberOfPoints()) {
            IJ.error(String.format(ERROR_NOT_ENOUGH_POINTS, shapeName, shape.getMinimumNumberOfPoints()));
            return;
        }

        final int numberOfDimensions = points[0].length;
        if (numberOfDimensions != shape.getNumberOfDimensions()) {
            IJ.error(String.format(ERROR_INCORRECT_NUMBER_OF_DIMENSIONS, shapeName, shape.getNumberOfDimensions(), numberOfDimensions));
            return;
        }

        showStatus("Fitting shape...");
        shape.fit(points, progress -> showProgress(progress));
        clearProgressAndStatus();

        // Reuses an open table with this title so repeated fits add rows to it; otherwise a new
        // table is created and later shown under that title.
        ResultsTable results = ResultsTable.getResultsTable("Fit to " + shapeName);
        if (results == null) results = new ResultsTable();

        results.addRow();
        results.addValue("Image title", image.getTitle());

        // Write shape summary as results
        for (Map.Entry<String, Double> values : shape.summary().entrySet()) results.addValue(values.getKey(), values.getValue());

        results.show("Fit to " + shapeName);

        // Straightening runs only when an open image other than None was chosen.
        if (sourceImage != null) transformHyperstack(sourceImage, shape, interpolate, resolution).show();
    }

    /**
     * Converts the given shape in a 3D image to a list of 3D points with the z,
     * y, and x coordinates.
     * @param image input image.
     * @return list of coordinates.
     */
    private double[][] getCoordinates(ImagePlus image) {
        List<double[]> pointList = new ArrayList<>();

        Calibration calibration = image.getCalibration();
        ImageStack stack = image.getImageStack();

        showStatus("Listing coordinates...");

        int stackSize = stack.getSize();
        for (int z = 0 ; z < stackSize ; z++) {
            showProgress(z, stackSize);

            // Indexed as [x][y]
            float[][] pixels = stack.getProcessor(z + 1).getFloatArray();
            for (int x = 0 ; x < pixels.length ; x++) {
                for (int y = 0 ; y < pixels[x].length ; y++) {
                    // Any positive pixel counts as foreground; its indices become calibrated
                    // positions, so the fit works in physical units.
                    if (pixels[x][y] > 0) pointList.add(new double[] {
                        calibration.getZ(z),
                        calibration.getY(y),
                        calibration.getX(x)
                    });
                }
            }
        }

        clearProgressAndStatus();

        return pointList.toArray(double[][]::new);
    }

    /**
     * Finds the minimum and maximum boundaries of the image in its transformed
     * frame.
     * @param image image to transform.
     * @param shape transformation.
     * @return extremes of the bounding box ([z, y, x] x [min, max]).
     */
    private double[][] getTransformedBoundingBox (ImagePlus image, Shape shape) {
        Calibration calibration = image.getCalibration();

        final int numberOfCorners = 8;
        final double[] imageOrigin = {
            calibration.getZ(0),
            calibration.getY(0),
            calibration.getX(0)
        };
        // Far edges use the full counts (stack size, height, width), the outer boundary of the
        // last voxel rather than its centre index.
        final double[] imageSize = {
            calibration.getZ(image.getImageStackSize()),
            calibration.getY(image.getHeight()),
            calibration.getX(image.getWidth())
        };

        double[][] boundingBox = new double[3][2];
        // Each of the 8 corners comes from the 3 low bits of i: bit j selects origin or far edge
        // along axis j (0 = z, 1 = y, 2 = x); e.g. i = 5 (binary 101) takes far z, origin y and
        // far x.
        for (int i = 0 ; i < numberOfCorners ; i++) {
            double[] point = new double[3];
            for (int j = 0 ; j < point.length ; j++) {
                point[j] = ((i >> j) & 1) == 0 ? imageOrigin[j] : imageSize[j];
            }
            point = shape.toShapeFrame(point);
            for (int j = 0 ; j < point.length ; j++) {
                // The first corner initialises both bounds, so no sentinel values are needed.
                boundingBox[j][0] = i == 0 ? point[j] : Math.min(boundingBox[j][0], point[j]);
                boundingBox[j][1] = i == 0 ? point[j] : Math.max(boundingBox[j][1], point[j]);
            }
        }

        return boundingBox;
    }

    /**
     * Resamples every channel and frame of source on its own and reassembles the results into one
     * hyperstack with the same channel and frame counts.
     */
    private ImagePlus transformHyperstack(ImagePlus source, Shape shape, boolean interpolate, double resolution) {
        ImagePlus result = null;
        ImageStack dest = null;

        ImageStack sourceStack = source.getImageStack();
        // Works on a copy, so setting all three voxel sizes to the resolution leaves the source
        // calibration unchanged.
        Calibration destCalibration = source.getCalibration().copy();
        destCalibration.pixelDepth = resolution;
        destCalibration.pixelHeight = resolution;
        destCalibration.pixelWidth = resolution;

        for (int frame = 0 ; frame < source.getNFrames() ; frame++) {
            for (int channel = 0 ; channel < source.getNChannels() ; channel++) {

                // Builds a plain 3D stack for this channel and frame and gives it the source
                // calibration, because transform maps positions through that calibration.
                ImagePlus inputImage = IJ.createImage(source.getTitle(), source.getWidth(), source.getHeight(), source.getNSlices(), source.getBitDepth());
                inputImage.setCalibration(source.getCalibration());
                ImageStack inputStack = inputImage.getImageStack();
                for (int z = 0 ; z < source.getNSlices() ; z++) {
                    inputStack.setProcessor(sourceStack.getProcessor(source.getStackIndex(channel + 1, z + 1, frame + 1)), z + 1);
                }

                ImagePlus transformedImage = transform(inputImage, shape, interpolate, resolution);
                ImageStack transformedStack = transformedImage.getImageStack();

                // The output hyperstack is created on the first pass and sized from the first
                // transformed volume; later volumes match because they share the source
                // dimensions, calibration and shape.
                if (result == null || dest == null) {
                    result = IJ.createHyperStack(transformedImage.getTitle(),
                        transformedImage.getWidth(), transformedImage.getHeight(),
                        source.getNChannels(), transformedImage.getImageStackSize(), source.getNFrames(),
                        transformedImage.getBitDepth());
                    result.setCalibration(destCalibration);
                    dest = result.getImageStack();
                }

                for (int z = 0 ; z < transformedImage.getImageStackSize() ; z++) {
                    // getStackIndex counts channel, slice and frame from 1, hence the +1 on each
                    // loop counter.
                    int destIndex = result.getStackIndex(channel + 1, z + 1, frame + 1);
                    dest.setProcessor(transformedStack.getProcessor(z + 1), destIndex);
                }

            }
        }

        if (result != null && dest != null) result.setStack(dest);
        return result;
    }

    /**
     * The output grid spans the shape-frame bounding box of the source at the given spacing; e.g.
     * an extent of 25.3 at resolution 0.5 gives round(50.6) = 51 voxels.
     */
    private ImagePlus transform(ImagePlus source, Shape shape, boolean interpolate, double resolution) {
        showStatus("Straightenning...");

        double[][] boundingBox = getTransformedBoundingBox(source, shape);

        final int
            depth = (int) Math.round(Math.abs(boundingBox[0][1] - boundingBox[0][0]) / resolution),
            height = (int) Math.round(Math.abs(boundingBox[1][1] - boundingBox[1][0]) / resolution),
            width = (int) Math.round(Math.abs(boundingBox[2][1] - boundingBox[2][0]) / resolution);

        ImagePlus result = IJ.createImage("Straighten " + source.getTitle(), width, height, depth, source.getBitDepth());
        ImageStack dest = result.getImageStack();
        int batch = 0;
        // Used only for the status text; e.g. a 2500 × 800 × 300 output gives 3 × 1 × 1 = 3
        // batches.
        final int numberOfBatches = (int) (Math.ceil(1.0 * width / BATCH_SIZE) * Math.ceil(1.0 * height / BATCH_SIZE) * Math.ceil(1.0 * depth / BATCH_SIZE));
        for (int x = 0 ; x < width ; x += BATCH_SIZE) {
            for (int y = 0 ; y < height ; y += BATCH_SIZE) {
                for (int z = 0 ; z < depth ; z += BATCH_SIZE) {
                    showStatus("Straightenning ("+(++batch)+"/"+numberOfBatches+")...");
                    // Offsets are in {z, y, x} order while dimensions are {width, height, depth}
                    // as setVoxels takes them; transformBatch gets the dimensions reversed to
                    // {depth, height, width} to match the offsets.
                    int[] boundaries = new int[] {
                        z, y, x
                    };
                    int[] dimensions = new int[] {
                        Math.min(BATCH_SIZE, width - x),
                        Math.min(BATCH_SIZE, height - y),
                        Math.min(BATCH_SIZE, depth - z)
                    };
                    // The block is written at x, y, z; the returned array has x fastest, then y,
                    // then z, the layout setVoxels reads.
                    dest.setVoxels(x, y, z, dimensions[0], dimensions[1], dimensions[2],
                        transformBatch(
                            new int[] { dimensions[2], dimensions[1], dimensions[0] },
                            boundaries,
                            source, shape, interpolate, resolution
                        )
                    );
                }
            }
        }
        result.setStack(dest);
        return result;
    }

    /**
     * Fills one output block by inverse mapping: each output voxel's shape-frame position is taken
     * back to world coordinates, converted to raw source pixel positions and sampled, so each
     * output voxel is computed exactly once.
     */
    private float[] transformBatch(int[] storageDimensions, int[] boundaries, ImagePlus sourceImage, Shape shape, boolean interpolate, double resolution) {
        Calibration calibration = sourceImage.getCalibration();
        // Depends only on source and shape, so every batch places its voxels against the same box
        // minimum that transform used to size the grid.
        double[][] boundingBox = getTransformedBoundingBox(sourceImage, shape);

        ImageStack stack = sourceImage.getImageStack();
        int[] dimensions = new int[] { sourceImage.getImageStackSize(), sourceImage.getHeight(), sourceImage.getWidth() };
        float[] sourceVoxels = stack.getVoxels(0, 0, 0, dimensions[2], dimensions[1], dimensions[0], null);
        float[] destVoxels = new float[storageDimensions[0] * storageDimensions[1] * storageDimensions[2]];

        double[] result = new double[3];
        double rZ, rY, rX;
        int index;
        for (int z = 0 ; z < storageDimensions[0] ; z++) {
            showProgress(z, storageDimensions[0]);
            // Each output index lies that many resolution steps past the box minimum; e.g. offset
            // 1000, z = 3, resolution 0.5 and minimum −20 give 481.5.
            result[0] = (z + boundaries[0]) * resolution + boundingBox[0][0];
            for (int y = 0 ; y < storageDimensions[1] ; y++) {
                result[1] = (y + boundaries[1]) * resolution + boundingBox[1][0];
                for (int x = 0 ; x < storageDimensions[2] ; x++) {
                    index = z * storageDimensions[1] * storageDimensions[2] + y * storageDimensions[2] + x;
                    result[2] = (x + boundaries[2]) * resolution + boundingBox[2][0];
                    double[] preTransformPoint = shape.toWorldFrame(result);
                    rZ = calibration.getRawZ(preTransformPoint[0]);
                    rY = calibration.getRawY(preTransformPoint[1]);
                    rX = calibration.getRawX(preTransformPoint[2]);
                    // Positions falling outside the source volume are skipped and keep 0 in the
                    // output.
                    if (rZ < 0 || rY < 0 || rX < 0) continue;
                    if (rZ >= dimensions[0] || rY >= dimensions[1] || rX  >= dimensions[2]) continue;
                    if (interpolate) destVoxels[index] = interpolate(sourceVoxels,
                        rX,
                        rY,
                        rZ,
                        dimensions
                    ); else destVoxels[index] = nearestNeighbour(sourceVoxels,
                        rX,
                        rY,
                        rZ,
                        dimensions
                    );
                }
            }
        }

        clearProgressAndStatus();
        return destVoxels;
    }

    private float nearestNeighbour(float[] voxels, double x, double y, double z, int[] dimensions) {
        // Rounds to the nearest source voxel; a coordinate just below the upper edge, e.g. 99.7
        // with width 100, rounds to 100 and is pulled back to 99.
        int rX = (int) Math.round(x); if (rX == dimensions[2]) rX--;
        int rY = (int) Math.round(y); if (rY == dimensions[1]) rY--;
        int rZ = (int) Math.round(z); if (rZ == dimensions[0]) rZ--;

        return voxels[rZ * dimensions[1] * dimensions[2] + rY * dimensions[2] + rX];
    }

    /**
     * Trilinear interpolation between the 8 voxels around the point, blending along z first, then
     * y, then x.
     */
    private float interpolate(float[] voxels, double x, double y, double z, int[] dimensions) {
        int rX = (int) Math.floor(x);
        int rY = (int) Math.floor(y);
        int rZ = (int) Math.floor(z);
        // At the last index along an axis the step is 0, so the next voxel is the same voxel and
        // no read goes past the edge.
        int dX = rX + 1 == dimensions[2] ? 0 : 1;
        int dY = rY + 1 == dimensions[1] ? 0 : 1;
        int dZ = rZ + 1 == dimensions[0] ? 0 : 1;
        int i000 = rZ * dimensions[1] * dimensions[2] + rY * dimensions[2] + rX;
        int i100 = i000 + dX;
        int i010 = i000 + dimensions[2] * dY;
        int i110 = i000 + dimensions[2] * dY + dX;
        int i001 = i000 + dimensions[1] * dimensions[2] * dZ;
        int i101 = i000 + dimensions[1] * dimensions[2] * dZ + dX;
        int i011 = i000 + dimensions[1] * dimensions[2] * dZ + dimensions[2] * dY;
        int i111 = i000 + dimensions[1] * dimensions[2] * dZ + dimensions[2] * dY + dX;

        // Fractional position within the cell, in [0, 1); e.g. x = 10.25 gives rX = 10 and fX =
        // 0.25, so values 0 and 255 at columns 10 and 11 blend to 63.75.
        float fX = (float) x - rX;
        float fY = (float) y - rY;
        float fZ = (float) z - rZ;

        float c00 = voxels[i000] + fZ * (voxels[i001] - voxels[i000]);
        float c10 = voxels[i100] + fZ * (voxels[i101] - voxels[i100]);
        float c01 = voxels[i010] + fZ * (voxels[i011] - voxels[i010]);
        float c11 = voxels[i110] + fZ * (voxels[i111] - voxels[i110]);
        float c0  = c00 + fY * (c01 - c00);
        float c1  = c10 + fY * (c11 - c10);
        return c0 + fX * (c1 - c0);
    }

    /**
     * Gets the shape matching the input name.
     * @param name name of the shape.
     * @return shape.
     */
    private Shape getShape (String name) {
        // Any name that is not listed gives null, which run reports as an error.
        Shape shape = null;
        switch (name) {
            case SHAPE_ELLIPSOID -> shape = new Ellipsoid();
            case SHAPE_SYMMETRY_PLANE -> shape = new SymmetryPlane();
        }
        return shape;
    }

    private boolean isBinary(ImagePlus image) {
        ImageStack stack = image.getImageStack();
        for (int i = 0 ; i < stack.getSize() ; i++) {
            // Every slice must be binary, not only the displayed one; processors are 1-based,
            // hence i + 1.
            if (!stack.getProcessor(i + 1).isBinary()) return false;
        }

        return true;
    }

    /**
     * Sets whether the progress bar and the status should be showed or not.
     * @param visible visible progress.
     */
    public void setProgressVisible(boolean visible) { this.progressVisible = visible; }

    /**
     * Gets whether the progress bar and the status should be showed or not.
     * @return visible progress.
     */
    public boolean isProgressVisible() { return progressVisible; }

    /**
     * Sets the status bar if visible progress is set.
     * @param status status.
     * @see #setProgressVisible(boolean)
     */
    private void showStatus(String status) {
        if (progressVisible) IJ.showStatus(status);
    }

    /**
     * Sets the progress bar if visible progress is set.
     * @param x current progress.
     * @param total total progress.
     * @see #setProgressVisible(boolean)
     */
    private void showProgress(int x, int total) { showProgress(x * 1.0 / total); }

    /**
     * Sets the progress bar if visible progress is set.
     * @param progress progress.
     * @see #setProgressVisible(boolean)
     */
    private void showProgress(double progress) {
        if (progressVisible) IJ.showProgress(progress);
    }

    /**
     * Clears the progress and status.
     */
    private void clearProgressAndStatus() {
        // Progress 1 ends the progress bar display and the empty string clears the status line.
        if (progressVisible) {
            IJ.showProgress(1);
            IJ.showStatus("");
        }
    }

}
