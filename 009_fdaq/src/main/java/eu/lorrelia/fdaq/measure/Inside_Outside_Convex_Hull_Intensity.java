package eu.lorrelia.fdaq.measure;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.GaussianBlur;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import quickhull3d.Point3d;
import quickhull3d.QuickHull3D;

public class Inside_Outside_Convex_Hull_Intensity implements PlugIn, QuantificationListener {

    @Override
    public void run(String arg) {
        ImagePlus image = IJ.getImage();
        if (!image.hasImageStack()) {
            IJ.error("Inside Outside Convex Hull Intensity", "This plugin requires a stack");
            return;
        }

        if (image.getBitDepth()!=8 && image.getBitDepth()!=16) {
            IJ.error("Inside Outside Convex Hull Intensity", "This plugin requires a 8-bit or 16-bit image");
            return;
        }

        Calibration calib = image.getCalibration();
        int segmentationChannel = 1, quantificationChannel = image.getNChannels();
        int thresholdIndex = 0;
        double dilation = 3, smoothing = 0;
        boolean showThresholdedImage = false, showHull = false;
        String[] thresholdMethods = AutoThresholder.getMethods();

        if (arg.isEmpty()) {
            String[] channels = new String[image.getNChannels()];
            for (int i=0; i<channels.length; i++)
                channels[i] = "Channel #" + (i+1);

            GenericDialog gd = new GenericDialog("Settings");
            gd.addChoice("Segmentation channel: ", channels, channels[segmentationChannel-1]);
            gd.addChoice("Quantification channel: ", channels, channels[quantificationChannel-1]);
            gd.addChoice("Thresholding method: ", thresholdMethods, thresholdMethods[thresholdIndex]);
            gd.addNumericField("Dilation: ", dilation, 2, 5, calib.getUnit());
            gd.addNumericField("Smoothing: ", smoothing, 2, 5, calib.getUnit());
            gd.addCheckbox("Show_thresholded image", false);
            gd.addCheckbox("Show_hull", false);
            gd.showDialog();
            if (gd.wasCanceled())
                return;

            segmentationChannel = gd.getNextChoiceIndex()+1;
            quantificationChannel = gd.getNextChoiceIndex()+1;
            thresholdIndex = gd.getNextChoiceIndex();
            dilation = gd.getNextNumber();
            smoothing = gd.getNextNumber();
            showThresholdedImage = gd.getNextBoolean();
            showHull = gd.getNextBoolean();
        }

        // Apply smoothing
        ImagePlus toBeThresholded = image;
        if (smoothing > 0) {
            toBeThresholded = image.duplicate();
            smooth(toBeThresholded, smoothing);
        }

        // Get 3D histogram
        IJ.showStatus("Thresholding...");
        int[] histogram = getHistogram3D(toBeThresholded, segmentationChannel);
        AutoThresholder thresholder = new AutoThresholder();
        final int threshold = thresholder.getThreshold(thresholdMethods[thresholdIndex], histogram);

        // Compute convex hull and dilate it (if required)
        IJ.showStatus("Computing convex hull...");
        QuickHull3D hull = getConvexHull(getContours(toBeThresholded, segmentationChannel, threshold), dilation);

        // Create thresholded image
        ImagePlus thresholdedImage = null;
        if (showThresholdedImage)
            thresholdedImage = createThresholdedImage(toBeThresholded, segmentationChannel, threshold);

        // Only the smoothed copy is discarded, never the user's image
        if (toBeThresholded != image) {
            toBeThresholded.changes = false;
            toBeThresholded.close();
        }

        // Quantification
        IJ.showStatus("Quantifying intensities...");
        Quantification quantification = new Quantification(image);
        quantification.addQuantificationListener(this);
        quantification.quantify(quantificationChannel, hull);


        // Create results table
        long[] intensities = quantification.getIntensities();
        double[] volumes = quantification.getVolumes();

        if (thresholdedImage!=null)
            thresholdedImage.show();
        if (showHull)
            quantification.getMask().show();

        ResultsTable rt = new ResultsTable();
        rt.addValue("Title", image.getTitle());
        rt.addValue("Intensity Inside",  intensities[0]);
        rt.addValue("Intensity Outside",  intensities[1]);
        rt.addValue("Volume Inside",  volumes[0]);
        rt.addValue("Volume Outside",  volumes[1]);
        rt.addValue("Ratio",  intensities[0]*volumes[1]/(intensities[1]*volumes[0]));
        rt.show("Inside Outside Convex Hull Intensity");
    }

    private void smooth(ImagePlus image, double radius) {
        ImageStack stack = image.getImageStack();
        GaussianBlur filter = new GaussianBlur();
        radius = image.getCalibration().getRawX(radius);
        for (int i=1; i<=stack.size(); i++)
            filter.blurGaussian(stack.getProcessor(i), radius);
    }

    private int[] getHistogram3D(ImagePlus image, int channel) {
        int numSlices = image.getNSlices();
        ImageStack stack = image.getImageStack();
        int[] histogram = null;
        for (int zslice=1; zslice<=numSlices; zslice++) {
            int[] hist = stack.getProcessor(image.getStackIndex(channel, zslice, 1)).getHistogram();
            if (histogram==null) {
                histogram = hist;
                continue;
            }
            for (int i=0; i<histogram.length; i++)
                histogram[i] += hist[i];
        }
        return histogram;
    }

    private Point3d[] getContours(ImagePlus image, int channel, int threshold) {
        List<Point3d> coords = new ArrayList<>();
        Calibration calib = image.getCalibration();
        double sx = calib.getX(1);
        double sy = calib.getY(1);
        double sz = calib.getZ(1);
        final boolean eightBit = image.getBitDepth()==8;
        final int w = image.getWidth(), h = image.getHeight();
        int numSlices = image.getNSlices();
        ImageStack stack = image.getImageStack();

        for (int zslice=1; zslice<=numSlices; zslice++) {
            final Object pixels = stack.getProcessor(image.getStackIndex(channel, zslice, 1)).getPixels();
            Object previous = null;
            if (zslice>1)
                previous = stack.getProcessor(image.getStackIndex(channel, zslice-1, 1)).getPixels();
            Object next = null;
            if (zslice<numSlices)
                next = stack.getProcessor(image.getStackIndex(channel, zslice+1, 1)).getPixels();

            for (int offset=0; offset<w*h; offset++) {
                int x = offset % w;
                int y = (offset-x) / w;
                boolean[] neighbors = new boolean[6];

                if (eightBit) {
                    // Thresholding
                    if ((((byte[])pixels)[offset]&0xff) < threshold)
                        continue;

                    // Detect the presence of a neighbor
                    neighbors[0] = (x==0 ? false : (((byte[])pixels)[offset-1]&0xff) >= threshold);
                    neighbors[1] = (x==w-1 ? false :(((byte[])pixels)[offset+1]&0xff) >= threshold);
                    neighbors[2] = (y==0 ? false :(((byte[])pixels)[offset-w]&0xff) >= threshold);
                    neighbors[3] = (y==h-1 ? false : (((byte[])pixels)[offset+w]&0xff) >= threshold);
                    neighbors[4] = (zslice==1 ? false : (((byte[])previous)[offset]&0xff) >= threshold);
                    neighbors[5] = (zslice==numSlices ? false : (((byte[])next)[offset]&0xff) >= threshold);
                } else {
                    // Thresholding
                    if ((((short[])pixels)[offset]&0xffff) < threshold)
                        continue;

                    // Detect the presence of a neighbor
                    neighbors[0] = (x==0 ? false : (((short[])pixels)[offset-1]&0xffff) >= threshold);
                    neighbors[1] = (x==w-1 ? false :(((short[])pixels)[offset+1]&0xffff) >= threshold);
                    neighbors[2] = (y==0 ? false :(((short[])pixels)[offset-w]&0xffff) >= threshold);
                    neighbors[3] = (y==h-1 ? false : (((short[])pixels)[offset+w]&0xffff) >= threshold);
                    neighbors[4] = (zslice==1 ? false : (((short[])previous)[offset]&0xffff) >= threshold);
                    neighbors[5] = (zslice==numSlices ? false : (((short[])next)[offset]&0xffff) >= threshold);

                }

                // The current pixel is kept as a contour point if fewer than four neighbors are above the threshold
                byte count = 0;
                for (boolean b : neighbors)
                    count += b ? 1 : 0;
                if (count < 4)
                    coords.add(new Point3d(x*sx, y*sy, zslice*sz));
            }
            IJ.showProgress(zslice, numSlices);
        }
        return coords.toArray(Point3d[]::new);
    }

    private QuickHull3D getConvexHull(Point3d[] contours, double dilation) {
        QuickHull3D hull = new QuickHull3D(contours);
        hull.triangulate();

        if (dilation==0)
            return hull;

        // Dilate by moving every hull vertex along its normal
        int[] vertexIndices = hull.getVertexPointIndices();
        int[][] faces = hull.getFaces();
        double[][] normals = new double[hull.getNumVertices()][3];

        // Calculate normals of individual points by summing the normals of all adjacent facets
        for (int[] f : faces) {
            double[] normal = BasicMath.getNormal(
                    new double[] {contours[vertexIndices[f[0]]].x, contours[vertexIndices[f[0]]].y, contours[vertexIndices[f[0]]].z},
                    new double[] {contours[vertexIndices[f[1]]].x, contours[vertexIndices[f[1]]].y, contours[vertexIndices[f[1]]].z},
                    new double[] {contours[vertexIndices[f[2]]].x, contours[vertexIndices[f[2]]].y, contours[vertexIndices[f[2]]].z});
            for (int i=0; i<3; i++) {
                normals[f[0]][i] += normal[i];  // x,y, or z component
                normals[f[1]][i] += normal[i];
                normals[f[2]][i] += normal[i];
            }
        }

        // Normalize the normal vector and get new points
        Point3d[] newPoints = new Point3d[hull.getNumVertices()];
        for (int i=0; i<hull.getNumVertices(); i++) {
            normals[i] = BasicMath.normalizeVector(normals[i]);
            newPoints[i] = new Point3d(contours[vertexIndices[i]].x+dilation*normals[i][0],
                    contours[vertexIndices[i]].y+dilation*normals[i][1],
                    contours[vertexIndices[i]].z+dilation*normals[i][2]);
        }

        // New Hull
        hull = new QuickHull3D(newPoints);
        hull.triangulate();
        return hull;
    }

    private ImagePlus createThresholdedImage(ImagePlus image, int channel, int threshold) {
        ImagePlus out = IJ.createImage("Thresholded_"+image.getTitle(), image.getWidth(),
                image.getHeight(), image.getNSlices(), 8);
        out.setCalibration(image.getCalibration());
        ImageStack sin = image.getImageStack();
        ImageStack sout = out.getImageStack();
        for (int zslice=1; zslice<=out.getNSlices(); zslice++) {
            ImageProcessor ip = sin.getProcessor(image.getStackIndex(channel, zslice, 1));
            byte[] pix = (byte[]) sout.getProcessor(zslice).getPixels();
            if (image.getBitDepth()==8) {
                byte[] arr = (byte[]) ip.getPixels();
                for (int i = 0; i < arr.length; i++)
                    pix[i] = (arr[i] & 0xff) >=threshold ? (byte) 255 : (byte) 0;
            } else {
                short[] arr = (short[]) ip.getPixels();
                for (int i = 0; i < arr.length; i++)
                    pix[i] = (arr[i] & 0xffff) >=threshold ? (byte) 255 : (byte) 0;
            }
        }
        return out;
    }

    @Override
    public void quantificationInProgress(int progress, int ofTotal) {
        IJ.showProgress(progress, ofTotal);
    }
}
