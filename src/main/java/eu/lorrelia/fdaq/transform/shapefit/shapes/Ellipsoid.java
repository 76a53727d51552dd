/*
 * Fits an oriented bounding ellipsoid to 3D points by principal component analysis. fit averages
 * the points into a centroid, takes the eigenvectors of their covariance as the major, medium and
 * minor axes, and sets each radius to the farthest absolute offset of any point along that axis.
 * It then builds a right-handed rotation whose columns are the minor, medium and major axes, so
 * the shape frame has x along minor and z along major. toShapeFrame and toWorldFrame share the
 * centroid and rotation and undo each other; until fit succeeds they return copies of the input,
 * and summary returns an empty map.
 */
package eu.lorrelia.fdaq.transform.shapefit.shapes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * Ellipsoid shape for 3D points.
 */
public class Ellipsoid implements Shape {

    public static final String NAME="Ellipsoid";

    private boolean hasFit=false;
    private RealVector majorVector, mediumVector, minorVector;
    /**
     * Indexed major, medium, minor; each entry is a maximum of absolute values, so it is never
     * negative.
     */
    private double[] radii;

    private RealVector centroid;
    /**
     * rotation maps shape-frame coordinates to world directions; invertRotation is its transpose
     * and maps world directions back.
     */
    private RealMatrix rotation, invertRotation;


    @Override
    public int getNumberOfDimensions() {
        return 3;
    }

    @Override
    public int getMinimumNumberOfPoints() {
        return 4;
    }

    @Override
    public void fit(double[][] points, Consumer<Double> progressBar) {
        // compute a centroid
        centroid = MatrixUtils.createRealVector(new double[getNumberOfDimensions()]);
        for (double[] point : points) {
            centroid.addToEntry(0,point[0]);
            centroid.addToEntry(1,point[1]);
            centroid.addToEntry(2,point[2]);
        }
        // Dividing the summed coordinates by the point count gives the mean; only the first three
        // coordinates of each point enter it.
        centroid.mapMultiplyToSelf(1.0/points.length);

        // compute covariance matrix
        RealMatrix realMatrix = MatrixUtils.createRealMatrix(points);
        // Rows are points and columns are coordinates; only the order of the eigenvalues is used
        // later, so the covariance scaling does not matter.
        RealMatrix covarianceMatrix = new Covariance(realMatrix).getCovarianceMatrix();

        // compute eigen vectors and values
        EigenDecomposition decomposition=new EigenDecomposition(covarianceMatrix);
        double[] eigenValues = decomposition.getRealEigenvalues();
        // find axes
        int iMax=0, iMin=0;
        // Strict comparisons keep the earlier index on ties, e.g. eigenvalues {1, 1, 3} give iMax
        // 2 and iMin 0.
        for (int i = 1; i < eigenValues.length; i++) {
            if (eigenValues[i]>eigenValues[iMax]) {
                iMax=i;
            }
            if (eigenValues[i]<eigenValues[iMin]) {
                iMin=i;
            }
        }
        if (iMin == iMax) iMin = 2; // all eigenvalues equal: any axes will do
        // The three indices sum to 0+1+2=3, so the remaining index is 3 minus the other two: iMax
        // 2 and iMin 0 give iMid 1.
        int iMid = 3 - iMax - iMin;

        majorVector = decomposition.getEigenvector(iMax);
        mediumVector = decomposition.getEigenvector(iMid);
        minorVector = decomposition.getEigenvector(iMin);

        // compute radii
        this.radii = new double[getNumberOfDimensions()];
        // Projects each centered point onto the three unit axes; a point offset by (2, 0, 0) with
        // the major axis along x raises radii[0] to 2.
        for (double[] point : points) {
            double dx=point[0]-centroid.getEntry(0);
            double dy=point[1]-centroid.getEntry(1);
            double dz=point[2]-centroid.getEntry(2);
            double dxMajor=dx*majorVector.getEntry(0) + dy*majorVector.getEntry(1) + dz*majorVector.getEntry(2);
            double dxMid=dx*mediumVector.getEntry(0) + dy*mediumVector.getEntry(1) + dz*mediumVector.getEntry(2);
            double dxMinor=dx*minorVector.getEntry(0) + dy*minorVector.getEntry(1) + dz*minorVector.getEntry(2);
            radii[0]=Math.max(radii[0], Math.abs(dxMajor));
            radii[1]=Math.max(radii[1], Math.abs(dxMid));
            radii[2]=Math.max(radii[2], Math.abs(dxMinor));
        }


        // build rotation matrix where x-axis is along minor axis, z-axis along major axis
        // flip the minor vector if needed so that the frame is right-handed
        RealVector crossProductMajorMid = MatrixUtils.createRealVector(new double[] {
                majorVector.getEntry(1)*mediumVector.getEntry(2) - majorVector.getEntry(2)*mediumVector.getEntry(1),
                majorVector.getEntry(2)*mediumVector.getEntry(0) - majorVector.getEntry(0)*mediumVector.getEntry(2),
                majorVector.getEntry(0)*mediumVector.getEntry(1) - majorVector.getEntry(1)*mediumVector.getEntry(0),
        });

        // Without the flip the matrix could have determinant -1, a reflection rather than a
        // rotation, which would mirror points in toShapeFrame.
        if ((crossProductMajorMid.dotProduct(minorVector)>0)) { // right-handed when major x medium = -minor
            minorVector.mapMultiplyToSelf(-1);
        }

        rotation = GeometryUtils.build3DRotationMatrixFromOrthogonalVectors(minorVector, mediumVector, majorVector);
        invertRotation = rotation.transpose(); // rotation matrix are orthogonal, inverse = transpose

        hasFit = true;
    }

    @Override
    public double[] toShapeFrame(double[] point) {
        if (!hasFit) return Arrays.copyOf(point, point.length);
        RealVector pointAsRealVector = MatrixUtils.createRealVector(point);
        // Centers first and then rotates, so the result's x, y, z are the offsets along the minor,
        // medium and major axes.
        return invertRotation.operate(pointAsRealVector.subtract(centroid)).toArray();
    }

    @Override
    public double[] toWorldFrame(double[] point) {
        if (!hasFit) return Arrays.copyOf(point, point.length);
        RealVector pointAsRealVector = MatrixUtils.createRealVector(point);
        // Rotates first and then adds the centroid, reversing toShapeFrame, so
        // toWorldFrame(toShapeFrame(p)) gives back p.
        return rotation.operate(pointAsRealVector).add(centroid).toArray();
    }

    @Override
    public HashMap<String, Double> summary() {
        // LinkedHashMap keeps insertion order, so callers iterating the map see the center, then
        // each axis followed by its radius.
        HashMap<String, Double> summary = new LinkedHashMap<>();
        if (!hasFit) return summary;
        summary.put("Center X",centroid.getEntry(2));
        summary.put("Center Y",centroid.getEntry(1));
        summary.put("Center Z",centroid.getEntry(0));
        summary.put("Major X",majorVector.getEntry(2));
        summary.put("Major Y",majorVector.getEntry(1));
        summary.put("Major Z",majorVector.getEntry(0));
        summary.put("Major R",radii[0]);
        summary.put("Medium X",mediumVector.getEntry(2));
        summary.put("Medium Y",mediumVector.getEntry(1));
        summary.put("Medium Z",mediumVector.getEntry(0));
        summary.put("Medium R",radii[1]);
        summary.put("Minor X",minorVector.getEntry(2));
        summary.put("Minor Y",minorVector.getEntry(1));
        summary.put("Minor Z",minorVector.getEntry(0));
        summary.put("Minor R",radii[2]);
        return summary;
    }


    /**
     * These getters read fields that only fit sets, so they need a completed fit first.
     */
    public double[] getMajorVector() {
        return majorVector.toArray();
    }

    public double[] getMediumVector() {
        return mediumVector.toArray();
    }

    public double[] getMinorVector() {
        return minorVector.toArray();
    }


    public double getMajorRadius() {
        return radii[0];
    }
    public double getMediumRadius() {
        return radii[1];
    }
    public double getMinorRadius() {
        return radii[2];
    }

    public double[] getCentroid() {
        return centroid.toArray();
    }
}
