package eu.lorrelia.fdaq.measure;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quickhull3d.Point3d;
import quickhull3d.QuickHull3D;

class Quantification {
    private List<QuantificationListener> listeners = new ArrayList<>();
    private ImagePlus source;
    private ImagePlus mask;
    private long[] intensities = new long[2];  // inside quantification, outside quantification
    private double[] volumes = new double[2];  // inside hull, outside hull

    public Quantification(ImagePlus source) {
        this.source = source;
        this.mask = IJ.createImage("Mask_"+source.getTitle(), source.getWidth(),
                source.getHeight(), source.getNSlices(), 8);
        this.mask.setCalibration(source.getCalibration());
    }

    public void addQuantificationListener(QuantificationListener l) {
        if (!this.listeners.contains(l))
            this.listeners.add(l);
    }

    public void removeQuantificationListener(QuantificationListener l) {
        this.listeners.remove(l);
    }

    public void quantify(int channel, QuickHull3D hull) {
        final Calibration calib = source.getCalibration();
        final boolean eightBit = source.getBitDepth()==8;
        final Point3d[] vertices = hull.getVertices();
        final int[][] faces = hull.getFaces();
        final double sx = calib.getX(1), sy = calib.getY(1), sz = calib.getZ(1);

        // Compute hull min & max points
        double minx = vertices[0].x, maxx = minx;
        double miny = vertices[0].y, maxy = miny;
        double minz = vertices[0].z, maxz = minz;
        for (int i=1; i<vertices.length; i++) {
            minx = Math.min(minx, vertices[i].x);
            miny = Math.min(miny, vertices[i].y);
            minz = Math.min(minz, vertices[i].z);
            maxx = Math.max(maxx, vertices[i].x);
            maxy = Math.max(maxy, vertices[i].y);
            maxz = Math.max(maxz, vertices[i].z);
        }

        // Compute the triangles
        final BasicMath.Triangle[] TRIANGLES = Arrays.stream(faces).parallel().map(
                f -> new BasicMath.Triangle(
                        new double[]{vertices[f[0]].x, vertices[f[0]].y, vertices[f[0]].z},
                        new double[]{vertices[f[1]].x, vertices[f[1]].y, vertices[f[1]].z},
                        new double[]{vertices[f[2]].x, vertices[f[2]].y, vertices[f[2]].z}
                )).toArray(BasicMath.Triangle[]::new);

        // Quantify
        final int w = source.getWidth(), h = source.getHeight(), numSlices = source.getNSlices();
        ImageStack stack = source.getImageStack();
        ImageStack mstack = mask.getImageStack();
        long insideQuantification = 0, outsideQuantification = 0;
        int insideVolume = 0, outsideVolume = 0;

        for (int zslice=1; zslice<=numSlices; zslice++) {
            final int index = source.getStackIndex(channel, zslice, 1);
            final double z = zslice*sz;
            final ImageProcessor ip = stack.getProcessor(index), mip = mstack.getProcessor(zslice);
            final Object pixels = ip.getPixels();
            final byte[] mpixels = (byte[]) mip.getPixels();
            for (int offset=0; offset<w*h; offset++) {
                int x = offset % w;
                int y = (offset-x) / w;
                int v = eightBit ? ((byte[]) pixels)[offset]&0xff : ((short[]) pixels)[offset]&0xffff;
                final double _x = x*sx, _y = y*sy;
                boolean inside;
                if (z<minz || z>maxz || _x<minx || _x>maxx || _y<miny || _y>maxy)
                    inside = false;
                else {
                    inside = true;
                    for (BasicMath.Triangle t : TRIANGLES) {
                        if (t.isOutward(new double[]{_x, _y, z})) {
                            inside = false;
                            break;
                        }
                    }
                }

                if (inside) {
                    mpixels[offset] = (byte)255;
                    insideQuantification += v;
                    insideVolume++;
                } else {
                    outsideQuantification += v;
                    outsideVolume++;
                }
            }
            for (QuantificationListener listener : this.listeners)
                listener.quantificationInProgress(zslice, numSlices);
        }

        this.intensities[0] = insideQuantification;
        this.intensities[1] = outsideQuantification;
        this.volumes[0] = insideVolume * sx*sy*sz;
        this.volumes[1] = outsideVolume * sx*sy*sz;
    }

    public long[] getIntensities() {
        return this.intensities;
    }

    public double[] getVolumes() {
        return this.volumes;
    }

    public ImagePlus getMask() {
        return this.mask;
    }
}
