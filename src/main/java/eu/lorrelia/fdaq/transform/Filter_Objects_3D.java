/*
 * Labels the 6-connected foreground regions of the active binary 2D or 3D image and measures each
 * region's voxel count. It then writes a new 8-bit image in which only the regions whose size
 * passes a user-chosen comparison are set to 255. run validates the image and reads the threshold
 * mode, value and comparison from a dialog, then calls findObjects, which floods each region
 * breadth-first through processNeighbours. In the returned MappedObjects, label k has size
 * size[k-1].
 */
package eu.lorrelia.fdaq.transform;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filter_Objects_3D implements PlugIn {

    /**
     * Map of the objects found in an image and the size of each object.
     * @param map map of objects, in {z, y, x} indexing.
     * @param size size of each object, in voxels.
     */
    public record MappedObjects(int[][][] map, int[] size) {}

    /**
     * Runs the filtering of objects.
     * @param arg argument string. Ignored.
     */
    @Override
    public void run(String arg) {
        ImagePlus source = IJ.getImage();

        Calibration calibration  = source.getCalibration();
        // Calibrated volume of one voxel, used by mode 4 to turn a physical volume into a voxel
        // count; e.g. 0.5 × 0.5 × 2 gives 0.5, so a volume of 10 becomes 20 voxels.
        double volume = calibration.pixelDepth * calibration.pixelHeight * calibration.pixelWidth;

        try { checkSourceImage(source); }
        catch (FilterObjects3DException exception) { IJ.error(exception.getMessage()); return; }

        String[] thresholdChoices = {
            "Fraction of the biggest (0-1)",
            "Biggest n-th object (1-...)",
            "Smallest n-th object (1-...)",
            "Absolute voxel count",
            "Absolute physical volume"
        };

        String[] filteringChoices = {
            "Keep > threshold",
            "Keep ≥ threshold",
            "Keep < threshold",
            "Keep ≤ threshold",
            "Keep = threshold"
        };

        // Get the user input
        GenericDialog dialog = new GenericDialog("Filter Objects 2D/3D...");
        // The returned choice indices drive the two switch statements below, so the order of
        // thresholdChoices and filteringChoices must match cases 0 to 4.
        dialog.addChoice("Compute threshold from: ", thresholdChoices, thresholdChoices[0]);
        dialog.addNumericField("Value: ", 0.0d, 4, 15, "");
        dialog.addChoice("Filtering:", filteringChoices, filteringChoices[0]);

        dialog.showDialog();
        if (dialog.wasCanceled()) return;

        int thresholdMode = dialog.getNextChoiceIndex();
        double value = dialog.getNextNumber();
        int filteringMode = dialog.getNextChoiceIndex();

        MappedObjects objects = findObjects(source);
        // Rank modes need a value in 1..number of objects so the sorted-array index is valid; with
        // no objects this always fails. Fractional values pass and are truncated by the cast, e.g.
        // 2.7 acts as 2.
        if ((thresholdMode == 1 || thresholdMode == 2) && (value < 1 || value > objects.size.length)) {
            IJ.error("The n-th object must be between 1 and " + objects.size.length);
            return;
        }

        // Find the threshold value
        final int threshold = switch (thresholdMode) {
            // Scales the largest object size, or 0 when there are no objects; e.g. a largest size
            // of 400 voxels and a value of 0.25 give 100.
            case 0 -> (int) Math.round(Arrays.stream(objects.size).max().orElseGet(() -> 0) * value);
            // Sorted ascending, so n = 1 selects the last element, the largest; sizes {5, 12, 30}
            // with n = 2 give 12.
            case 1 -> Arrays.stream(objects.size).sorted().toArray()[objects.size.length - (int) value];
            case 2 -> Arrays.stream(objects.size).sorted().toArray()[(int) value - 1];
            case 3 -> (int) Math.round(value);
            case 4 -> (int) Math.round(value / volume);
            default -> (int) Math.round(value);
        };

        final int width = source.getWidth();
        final int height = source.getHeight();
        final int nSlices = source.getStackSize();

        ImagePlus dest = IJ.createImage(
            WindowManager.makeUniqueName("Filtered objects of "+source.getTitle()),
            width, height, nSlices, 8
        );

        // Laid out with x fastest, then y, then z, as setVoxels reads it; entries never set stay
        // 0, so background and rejected objects are black.
        float[] destVoxels = new float[width * height * nSlices];

        for (int x = 0 ; x < width ; x++) {
            for (int y = 0 ; y < height ; y++) {
                for (int z = 0 ; z < nSlices ; z++) {
                    int index = (z * height + y) * width + x;
                    int object = objects.map[z][y][x];
                    // Background is -1 and labels start at 1, which is why the size lookup
                    // subtracts one.
                    if (object >= 1) {
                        int size = objects.size[object - 1];
                        boolean keepObject = switch (filteringMode) {
                            case 0 -> size > threshold;
                            case 1 -> size >= threshold;
                            case 2 -> size < threshold;
                            case 3 -> size <= threshold;
                            case 4 -> size == threshold;
                            default -> true;
                        };
                        if (keepObject) destVoxels[index] = 255;
                    }
                }
            }
        }

        // Write filtered voxels to the output image
        dest.getImageStack().setVoxels(0, 0, 0, width, height, nSlices, destVoxels);
        dest.show();
    }

    /**
     * Builds the map with 0 meaning unvisited, -1 background and k ≥ 1 the k-th region met in scan
     * order, and returns the sizes in label order.
     */
    public MappedObjects findObjects(ImagePlus image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int depth = image.getStackSize();
        final int wh = width * height;

        float[] voxels = image.getImageStack().getVoxels(0, 0, 0, width, height, depth, null);
        int[][][] objectsList = new int[depth][height][width];
        List<Integer> objectSizes = new ArrayList<>();

        List<Integer> voxelList = new ArrayList<>();
        int index, x, y, z;
        int objectCount = 0;
        for (int i = 0 ; i < voxels.length ; i++) {
            // Calculate x, y, z coordinates
            x = i % width;
            // Recovers coordinates from the flat index; e.g. width 4, height 3 (wh 12) and i = 17
            // give x = 1, y = (5 − 1) / 4 = 1, z = (17 − 4 − 1) / 12 = 1.
            y = ((i % wh) - x) / width;
            z = (i - (y * width) - x) / wh;


            // Skips voxels already labelled by an earlier flood or already marked background by a
            // neighbour check.
            if (objectsList[z][y][x] != 0) continue;
            if (voxels[i] == 0) {
                objectsList[z][y][x] = -1;
            }
            else {
                // A voxel is labelled before it is queued, so no voxel enters voxelList twice and
                // the list's final length is the object's voxel count.
                objectCount++;
                objectsList[z][y][x] = objectCount;
                voxelList.clear();
                voxelList.add(i);
                index = 0;

                // voxelList serves as a breadth-first queue read through a moving index instead of
                // removals; it is cleared only when the next object starts.
                while (index < voxelList.size()) {
                    // Calculate x, y, z coordinates
                    int currentIndex = voxelList.get(index++);
                    x = currentIndex % width;
                    y = ((currentIndex % wh) - x) / width;
                    z = (currentIndex - (y * width) - x) / wh;

                    // Check neighbours
                    if (x > 0) processNeighbours(z, y, x - 1, objectCount, objectsList, voxels, voxelList);
                    // Only the six face neighbours are visited, so voxels touching by an edge or
                    // corner form separate objects; the bounds tests keep each neighbour inside
                    // the image.
                    if (x < width - 1) processNeighbours(z, y, x + 1, objectCount, objectsList, voxels, voxelList);
                    if (y > 0) processNeighbours(z, y - 1, x, objectCount, objectsList, voxels, voxelList);
                    if (y < height - 1) processNeighbours(z, y + 1, x, objectCount, objectsList, voxels, voxelList);
                    if (z > 0) processNeighbours(z - 1, y, x, objectCount, objectsList, voxels, voxelList);
                    if (z < depth - 1) processNeighbours(z + 1, y, x, objectCount, objectsList, voxels, voxelList);

                }

                // Store the object sizes
                objectSizes.add(voxelList.size());
            }
        }

        return new MappedObjects(objectsList, objectSizes.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Unvisited foreground gets the current label and is queued; unvisited zero is marked -1 so
     * the main scan skips it later.
     */
    private void processNeighbours (int z, int y, int x, int objectCount, int[][][] objects, float[] voxels, List<Integer> voxelList) {
        // Check if it's already processed
        if (objects[z][y][x] != 0) return;

        // Uses the same flat layout as findObjects, taking objects[z].length as height and
        // objects[z][y].length as width.
        int index = x + (y + z * objects[z].length) * objects[z][y].length;

        // If the voxel isn't set, set to background and return
        if (voxels[index] == 0) objects[z][y][x] = -1;
        else {
            objects[z][y][x] = objectCount;
            voxelList.add(index);
        }
    }

    private void checkSourceImage(ImagePlus image) throws FilterObjects3DException {
        int numberOfDimensions = image.getNDimensions();
        if (numberOfDimensions > 3) throw new FilterObjects3DException("Image must be 2D or 3D, not "+numberOfDimensions+"D.");

        int stackSize = image.getStackSize();
        ImageStack stack = image.getImageStack();
        for (int i = 1 ; i <= stackSize ; i++) {
            // Stack processors are 1-based, hence i runs from 1 to stackSize; every slice must be
            // binary, not only the displayed one.
            if (!stack.getProcessor(i).isBinary()) throw new FilterObjects3DException("Image must be binary");
        }
    }
}
